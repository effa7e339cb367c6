// 替身：代替 Bukkit API 的 OfflinePlayer，仅供构建与测试。
package org.bukkit;

import java.util.UUID;

/** 可能不在线的玩家。 */
public interface OfflinePlayer {
    /** UUID。 */
    UUID getUniqueId();

    /** 名字。 */
    String getName();
}
