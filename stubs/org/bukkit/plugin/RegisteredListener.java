// 替身：代替 Bukkit API 的 RegisteredListener，仅供构建与测试。
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** HandlerList 中的一条登记。 */
public class RegisteredListener {
    private final Listener listener;
    private final EventExecutor executor;
    private final EventPriority priority;
    private final Plugin plugin;
    /**
     * No isIgnoringCancelled getter exposes this flag, unlike Bukkit's class.
     */
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, EventExecutor executor, EventPriority priority, Plugin plugin,
            boolean ignoreCancelled) {
        this.listener = listener;
        this.executor = executor;
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    /** 监听器。 */
    public Listener getListener() { return listener; }

    /** 所属插件。 */
    public Plugin getPlugin() { return plugin; }

    /** 优先级。 */
    public EventPriority getPriority() { return priority; }

    /** 调用执行器；忽略已取消者跳过已取消的事件。 */
    public void callEvent(Event event) throws EventException {
        if (!ignoreCancelled || !(event instanceof Cancellable) || !((Cancellable) event).isCancelled()) {
            executor.execute(listener, event);
        }
    }
}
