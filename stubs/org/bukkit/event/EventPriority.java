// 替身：代替 Bukkit API 的 EventPriority，仅供构建与测试。
package org.bukkit.event;

/** 监听优先级，按此顺序调用。 */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
