// 替身：代替 Bukkit API 的 Entity，仅供构建与测试。
package org.bukkit.entity;

import java.util.UUID;

/** 实体。 */
public interface Entity {
    /** UUID。 */
    UUID getUniqueId();
}
