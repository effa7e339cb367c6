// 替身：代替 Bukkit API 的 ServicesManager，仅供构建与测试。
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

/** 服务登记处：每种服务取优先级最高者。 */
public class ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    /** 登记服务。 */
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired, nor does unregisterAll fire ServiceUnregisterEvent, as
        // Bukkit's manager does.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    /** 优先级最高的登记（同级取先登记者），没有则 null。 */
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> r : providers) {
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) {
                best = r;
            }
        }
        return (RegisteredServiceProvider<T>) best;
    }

    /** 去掉某插件的全部服务。 */
    public synchronized void unregisterAll(Plugin plugin) { providers.removeIf(r -> r.getPlugin() == plugin); }
}
