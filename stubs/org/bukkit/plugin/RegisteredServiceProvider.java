// 替身：代替 Bukkit API 的 RegisteredServiceProvider，仅供构建与测试。
package org.bukkit.plugin;

/** 已登记的服务提供者。 */
public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;
    private final ServicePriority priority;
    private final Plugin plugin;

    /**
     * Not Comparable here, unlike Bukkit, where providers compare by priority.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.provider = provider;
        this.priority = priority;
        this.plugin = plugin;
    }

    /** 服务类。 */
    public Class<T> getService() { return service; }

    /** 提供者。 */
    public T getProvider() { return provider; }

    /** 优先级。 */
    public ServicePriority getPriority() { return priority; }

    /** 所属插件。 */
    public Plugin getPlugin() { return plugin; }
}
