// 替身：代替 Bukkit API 的 PluginManager，仅供构建与测试。
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** 插件的登记与启停，事件的登记与分发。 */
public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    /** 替身专用：登记插件。 */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    /** 按名字找已登记的插件。 */
    public Plugin getPlugin(String name) { return plugins.get(name); }

    /** 全部已登记的插件。 */
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    /** 启用插件；onEnable 出错则记日志并停用。 */
    public void enablePlugin(Plugin plugin) {
        // Only RuntimeException is caught here, while Bukkit's plugin loader catches any Throwable
        // raised while enabling.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "启用出错", e);
            disablePlugin(plugin);
        }
    }

    /** 停用插件，再取消其任务、服务与监听。 */
    public void disablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "停用出错", e);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** 登记监听器中带 @EventHandler、只收一个事件参数的公共方法。 */
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, unlike Bukkit, which also registers non-public handlers
        // declared on the listener's class; nor is the plugin checked to be enabled first.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler h = method.getAnnotation(EventHandler.class);
            Class<?>[] params = method.getParameterTypes();
            if (h != null && !method.isBridge() && params.length == 1 && Event.class.isAssignableFrom(params[0])) {
                method.setAccessible(true);
                register((Class<? extends Event>) params[0], listener, h.priority(), (l, e) -> {
                    try {
                        method.invoke(l, e);
                    } catch (InvocationTargetException ex) {
                        throw new EventException(ex.getCause());
                    } catch (IllegalAccessException ex) {
                        throw new EventException(ex);
                    }
                }, plugin, h.ignoreCancelled());
            }
        }
    }

    /** 用给定执行器登记一个事件类。 */
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin) {
        register(type, listener, priority, executor, plugin, false);
    }

    // 经该类或最近的有 getHandlerList() 的父类找到监听表；只把该类的实例交给执行器
    private void register(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                ((HandlerList) m.invoke(null)).register(new RegisteredListener(listener, (l, e) -> {
                    if (type.isInstance(e)) {
                        executor.execute(l, e);
                    }
                }, priority, plugin, ignoreCancelled));
                return;
            } catch (NoSuchMethodException e) {
                // 往父类找
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        // Fails with IllegalArgumentException here, where Bukkit throws
        // IllegalPluginAccessException.
        throw new IllegalArgumentException(type.getName() + " 没有 getHandlerList()");
    }

    /** 分发事件；异步事件须在主线程外、同步事件须在主线程。监听器出错只记日志。 */
    public void callEvent(Event event) {
        if (event.isAsynchronous() == server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + (event.isAsynchronous() ? " 不能" : " 只能")
                    + "在主线程触发");
        }
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            try {
                r.callEvent(event);
            } catch (Throwable t) {
                r.getPlugin().getLogger().log(Level.SEVERE, "处理 " + event.getEventName() + " 出错",
                        t instanceof EventException && t.getCause() != null ? t.getCause() : t);
            }
        }
    }
}
