// 替身：代替 ProtocolLib 的 StructureModifier，仅供构建与测试。
package com.comphenix.protocol.reflect;

/** 数据包中同一类字段的读写器（替身）：按下标存值，越界抛 FieldAccessException。 */
public final class StructureModifier<T> {

    private final Object[] values;

    /** 替身专用：新建 size 个字段，初值都为 initial。 */
    public StructureModifier(int size, T initial) {
        // Values live in a plain array here instead of in fields of a real packet object.
        values = new Object[size];
        java.util.Arrays.fill(values, initial);
    }

    /** 读第 index 个字段。 */
    @SuppressWarnings("unchecked")
    public T read(int index) {
        check(index);
        return (T) values[index];
    }

    /** 写第 index 个字段。 */
    public StructureModifier<T> write(int index, T value) {
        check(index);
        values[index] = value;
        return this;
    }

    /** 字段个数。 */
    public int size() {
        return values.length;
    }

    private void check(int index) {
        if (index < 0 || index >= values.length) {
            throw new FieldAccessException("没有下标为 " + index + " 的字段（共 " + values.length + " 个）");
        }
    }
}
