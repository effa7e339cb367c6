// 替身：代替 Bukkit API 的 Item，仅供构建与测试。
package org.bukkit.entity;

import java.util.UUID;

/** 地上的掉落物。 */
public class Item implements Entity {
    private final UUID id = UUID.randomUUID();

    @Override
    public UUID getUniqueId() { return id; }

    /** 移除。 */
    public void remove() {
    }
}
