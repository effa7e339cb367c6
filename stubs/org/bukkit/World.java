// 替身：代替 Bukkit API 的 World，仅供构建与测试。
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import standin.Output;

/** 世界。 */
public class World {
    private final String name;

    public World(String name) { this.name = name; }

    /** 名字。 */
    public String getName() { return name; }

    /** 掉落物品并打印一行。 */
    public Item dropItemNaturally(Location location, ItemStack item) {
        // No item entity is spawned here; the stub only prints and returns a bare Item.
        Output.line("[world] 掉落 " + item.getType() + " x" + item.getAmount());
        return new Item();
    }
}
