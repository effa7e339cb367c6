// 替身：代替 Bukkit API 的 ItemMeta，仅供构建与测试。
package org.bukkit.inventory.meta;

import java.io.Serializable;

/** 物品元数据，按内容比较。 */
public class ItemMeta implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Same-class metas always equal here; Bukkit compares contents.
     */
    @Override
    public boolean equals(Object o) { return o != null && o.getClass() == getClass(); }

    @Override
    public int hashCode() { return getClass().hashCode(); }
}
