// 替身：代替 ProtocolLib 的 ListenerPriority，仅供构建与测试。
package com.comphenix.protocol.events;

/** 监听器优先级（替身）：LOWEST 最先执行，MONITOR 最后。 */
public enum ListenerPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
