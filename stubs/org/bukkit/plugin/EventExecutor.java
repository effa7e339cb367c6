// 替身：代替 Bukkit API 的 EventExecutor，仅供构建与测试。
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** 把事件交给监听器。 */
public interface EventExecutor {
    /** 执行。 */
    void execute(Listener listener, Event event) throws EventException;
}
