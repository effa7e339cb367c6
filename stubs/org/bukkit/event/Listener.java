// 替身：代替 Bukkit API 的 Listener，仅供构建与测试。
package org.bukkit.event;

/** 监听器标记。 */
public interface Listener {
}
