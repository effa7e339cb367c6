// 替身：代替 Bukkit API 的 PlayerInventory，仅供构建与测试。
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

/** 玩家背包：36 格，手持格 0-8。 */
public class PlayerInventory {
    /**
     * Holds only the 36 storage slots, while Bukkit's player inventory also has armour and
     * off-hand slots.
     */
    private final ItemStack[] slots = new ItemStack[36];
    private int held;

    /** 手持格。 */
    public synchronized int getHeldItemSlot() { return held; }

    /** 设手持格。 */
    public synchronized void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("手持格须在 0-8: " + slot);
        }
        held = slot;
    }

    /** 某格物品，空为 null。 */
    public synchronized ItemStack getItem(int slot) { return slots[slot]; }

    /** 放入副本；null 或空气清空该格。 */
    public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    /** 放进空格，返回放不下的。 */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (firstEmpty() < 0) {
                left.put(i, items[i]);
            } else {
                setItem(firstEmpty(), items[i]);
            }
        }
        return left;
    }

    /** 拿走相似物品，返回不够的部分。 */
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int need = items[i].getAmount();
            for (int s = 0; s < slots.length && need > 0; s++) {
                if (items[i].isSimilar(slots[s])) {
                    int take = Math.min(need, slots[s].getAmount());
                    need -= take;
                    slots[s].setAmount(slots[s].getAmount() - take);
                    if (slots[s].getAmount() == 0) {
                        slots[s] = null;
                    }
                }
            }
            if (need > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(need);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** 第一个空格，满则 -1。 */
    public synchronized int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** 36 格的副本，null 为空。 */
    public synchronized ItemStack[] getContents() { return slots.clone(); }
}
