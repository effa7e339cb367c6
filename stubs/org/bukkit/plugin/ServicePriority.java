// 替身：代替 Bukkit API 的 ServicePriority，仅供构建与测试。
package org.bukkit.plugin;

/** 服务优先级。 */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
