// 替身：代替 Bukkit API 的 Bukkit，仅供构建与测试。
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** 静态门面，转给当前 Server。 */
public final class Bukkit {
    /**
     * Bukkit refuses to set the server a second time, but setServer here replaces it freely.
     */
    private static volatile Server server;

    private Bukkit() {
    }

    /** 当前服务器。 */
    public static Server getServer() { return server; }

    /** 替身专用：设置或替换服务器。 */
    public static void setServer(Server s) { server = s; }

    /** 在线玩家，按 UUID。 */
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    /** 玩家存档，按 UUID（不论是否在线）。 */
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    /** 在线玩家，按名字。 */
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    /** 在线玩家。 */
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    /** 是否主线程。 */
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    /** 调度器。 */
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    /** 插件管理器。 */
    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    /** 服务管理器。 */
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    /** 执行命令。 */
    public static boolean dispatchCommand(CommandSender sender, String line) {
        return server.dispatchCommand(sender, line);
    }

    /** 控制台。 */
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    /** 新地图。 */
    public static MapView createMap(World world) { return server.createMap(world); }

    /** 按编号找地图。 */
    public static MapView getMap(int id) { return server.getMap(id); }

    /** 全部世界。 */
    public static List<World> getWorlds() { return server.getWorlds(); }

    /** 按名字找世界。 */
    public static World getWorld(String name) { return server.getWorld(name); }

    /** 版本串。 */
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
}
