// 替身：代替 Bukkit API 的 HandlerList，仅供构建与测试。
package org.bukkit.event;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** 一个事件类的监听表，按优先级排序。 */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private volatile RegisteredListener[] listeners = new RegisteredListener[0];

    public HandlerList() { ALL.add(this); }

    /** 登记（同优先级按登记顺序）。 */
    public synchronized void register(RegisteredListener listener) {
        // A listener registered twice is kept twice here; Bukkit throws IllegalStateException on a
        // duplicate registration.
        RegisteredListener[] a = Arrays.copyOf(listeners, listeners.length + 1);
        a[a.length - 1] = listener;
        Arrays.sort(a, Comparator.comparing(RegisteredListener::getPriority));
        listeners = a;
    }

    /** 按优先级排好的登记。 */
    public RegisteredListener[] getRegisteredListeners() { return listeners; }

    private synchronized void remove(Predicate<RegisteredListener> which) {
        listeners = Arrays.stream(listeners).filter(which.negate()).toArray(RegisteredListener[]::new);
    }

    /** 从所有表去掉该监听器。 */
    public static void unregisterAll(Listener listener) { removeAll(r -> r.getListener() == listener); }

    /** 从所有表去掉该插件的登记。 */
    public static void unregisterAll(Plugin plugin) { removeAll(r -> r.getPlugin() == plugin); }

    /** 清空所有表。 */
    public static void unregisterAll() { removeAll(r -> true); }

    private static void removeAll(Predicate<RegisteredListener> which) {
        for (HandlerList h : ALL) {
            h.remove(which);
        }
    }
}
