// 替身：代替 Bukkit API 的 Server，仅供构建与测试。
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.Output;

/** 服务器状态：世界、玩家、命令、权限默认值、地图与各管理器。 */
public class Server {
    private final Thread mainThread = Thread.currentThread();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<MapView> maps = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    /** 替身专用：加世界。 */
    public void addWorld(World world) { worlds.add(world); }

    /** 全部世界。 */
    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    /** 按名字找世界。 */
    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    /** 替身专用：玩家上线，并记作该 UUID 的存档。 */
    public void addPlayer(Player player) {
        online.add(player);
        known.put(player.getUniqueId(), player);
    }

    /** 替身专用：玩家下线。 */
    public void removePlayer(Player player) { online.remove(player); }

    /** 替身专用：该 UUID 最近的玩家对象，没有则 null。 */
    public Player getKnownPlayer(UUID id) { return known.get(id); }

    /** 在线玩家。 */
    public List<Player> getOnlinePlayers() { return new ArrayList<>(online); }

    /** 在线玩家，按 UUID。 */
    public Player getPlayer(UUID id) {
        Player p = known.get(id);
        return p != null && online.contains(p) ? p : null;
    }

    /** 玩家存档，按 UUID；没来过的玩家只有 UUID，名字为 null。 */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = known.get(id);
        return p != null ? p : new OfflinePlayer() {
            @Override
            public UUID getUniqueId() { return id; }

            @Override
            public String getName() { return null; }
        };
    }

    /** 在线玩家，按名字（不分大小写）。 */
    public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** 是否主线程。 */
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /** 替身专用：登记命令的名字与别名。 */
    public void addCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) {
            commands.putIfAbsent(alias.toLowerCase(), command);
        }
    }

    /** 按名字或别名找命令。 */
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** 在主线程执行一行命令；无主命令打印并返回 false。 */
    public boolean dispatchCommand(CommandSender sender, String line) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("须在主线程执行命令: " + line);
        }
        String[] parts = line.split(" ");
        PluginCommand command = parts.length == 0 ? null : getPluginCommand(parts[0]);
        if (command == null) {
            // An unknown command only prints this line here; Bukkit instead tells the sender that
            // the command is unknown.
            Output.line("[server] /" + line);
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            // Bukkit wraps an exception from a command in a CommandException and throws it; this
            // stub logs it and returns false.
            command.getPlugin().getLogger().log(Level.SEVERE, "命令 /" + line + " 出错", e);
            return false;
        }
    }

    /** 替身专用：声明权限及是否默认授予。 */
    public void declarePermission(String name, boolean byDefault) { permissions.put(name, byDefault); }

    /** 替身专用：权限是否默认授予。 */
    public boolean isPermissionDefault(String name) { return Boolean.TRUE.equals(permissions.get(name)); }

    /** 新地图，编号从 0 起。 */
    public synchronized MapView createMap(World world) {
        // Map ids start at 0 in this stub and are never saved, whereas Bukkit takes the next id
        // from saved world data.
        MapView view = new MapView(maps.size());
        maps.add(view);
        return view;
    }

    /** 按编号找地图，没有则 null。 */
    public synchronized MapView getMap(int id) { return id >= 0 && id < maps.size() ? maps.get(id) : null; }

    /** 调度器。 */
    public BukkitScheduler getScheduler() { return scheduler; }

    /** 插件管理器。 */
    public PluginManager getPluginManager() { return pluginManager; }

    /** 服务管理器。 */
    public ServicesManager getServicesManager() { return servicesManager; }

    /** 控制台。 */
    public ConsoleCommandSender getConsoleSender() { return console; }

    /** 版本串，可由系统属性 standin.bukkit-version 改。 */
    public String getBukkitVersion() { return System.getProperty("standin.bukkit-version", "1.20.4-R0.1-SNAPSHOT"); }
}
