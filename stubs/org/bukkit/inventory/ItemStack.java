// 替身：代替 Bukkit API 的 ItemStack，仅供构建与测试。
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

/** 一叠物品。 */
public class ItemStack implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private final Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** 种类。 */
    public Material getType() { return type; }

    /** 数量。 */
    public int getAmount() { return amount; }

    /** 设数量。 */
    public void setAmount(int amount) { this.amount = amount; }

    /** 耐久值。 */
    public short getDurability() { return durability; }

    /** 设耐久值。 */
    public void setDurability(short durability) { this.durability = durability; }

    /** 元数据副本：地图为 MapMeta，空气为 null。 */
    public ItemMeta getItemMeta() {
        if (meta != null || type == Material.AIR) {
            return meta == null ? null : meta.clone();
        }
        return type == Material.MAP || type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    /** 设元数据（存副本）。 */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        // Always reports success, while Bukkit returns false when the meta does not suit the
        // item's type.
        return true;
    }

    /** 除数量外是否相同。 */
    public boolean isSimilar(ItemStack o) {
        return o != null && type == o.type && durability == o.durability
                && Objects.equals(getItemMeta(), o.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.durability = durability;
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && isSimilar((ItemStack) o) && amount == ((ItemStack) o).amount;
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, durability); }

    @Override
    public String toString() { return type + " x" + amount; }
}
