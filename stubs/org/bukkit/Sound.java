// 替身：代替 Bukkit API 的 Sound，仅供构建与测试。
package org.bukkit;

/** 声音。 */
public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_BASS, ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP
}
