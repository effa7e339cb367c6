// 替身：代替 Bukkit API 的 Event，仅供构建与测试。
package org.bukkit.event;

/** 事件基类。 */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    /** 是否异步事件。 */
    public final boolean isAsynchronous() { return async; }

    /** 事件名。 */
    public String getEventName() { return getClass().getSimpleName(); }

    /** 本类的监听表。 */
    public abstract HandlerList getHandlers();
}
