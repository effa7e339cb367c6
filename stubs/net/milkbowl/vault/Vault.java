// 替身：代替 Vault 插件主类，仅供构建与测试。
package net.milkbowl.vault;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Vault 插件（替身）：启用时注册一个内存中的经济服务。 */
public final class Vault extends JavaPlugin {

    /** 注册 standin.MemoryEconomy 为 Economy 服务。 */
    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(Economy.class, new standin.MemoryEconomy(), this, ServicePriority.Normal);
    }
}
