/*
 * Plugin entry point. On enable it writes the default config, builds the core that owns storage
 * and managers, and wires the dorvitix command to one object that serves as both executor and tab
 * completer. On disable it clears locks and closes storage.
 */
package org.yutay.dorvitix;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yutay.dorvitix.internal.DorviTixCore;

import app.dorvitix.DorviTixCommand;
import app.dorvitix.SoundUtils;

/**
 * DorviTix 插件主类
 * <p>
 * 玩家扫码支付，获得点数与配置的奖励；提供支付排行榜与累计金额查询
 * </p>
 */
public final class Dorvitix extends JavaPlugin {

    private static Dorvitix instance;

    private DorviTixCore core;

    /**
     * 获取插件实例
     *
     * @return 插件实例
     */
    public static Dorvitix getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        // Runs before the core is built, because the core reads payment settings while
        // constructing.
        saveDefaultConfig();
        core = new DorviTixCore(this);
        SoundUtils.init(this);

        DorviTixCommand command = new DorviTixCommand(this);
        PluginCommand pluginCommand = getCommand("dorvitix");
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);

        getLogger().info(core.getMessageManager().getMessage("log-plugin-enabled"));
    }

    @Override
    public void onDisable() {
        // core stays null if enabling failed before it was assigned, leaving nothing to clean up.
        if (core == null) {
            return;
        }
        core.getLockManager().clear();
        core.close();
        getLogger().info(core.getMessageManager().getMessage("log-plugin-disabled"));
    }
}
