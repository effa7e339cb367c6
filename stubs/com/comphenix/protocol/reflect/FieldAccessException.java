// 替身：代替 ProtocolLib 的 FieldAccessException，仅供构建与测试。
package com.comphenix.protocol.reflect;

/** 读写不存在的数据包字段时抛出（替身）。 */
public class FieldAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 以说明文字新建。 */
    public FieldAccessException(String message) {
        super(message);
    }
}
