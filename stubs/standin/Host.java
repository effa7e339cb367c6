// 替身：替身服务器的宿主，代替真实服务器的那份工作，仅供构建与测试。
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** 替身服务器宿主：建服务器、载插件、模拟玩家与控制台、按刻推进。 */
public final class Host {
    private final File serverDir;
    private final Server server = new Server();
    private final Location spawn;
    private JavaPlugin plugin;

    /** 建服务器（世界 world，出生点 0.5,64,0.5），调用线程成为主线程。 */
    public Host(File serverDir) {
        this.serverDir = serverDir;
        World world = new World("world");
        server.addWorld(world);
        spawn = new Location(world, 0.5, 64, 0.5);
        HandlerList.unregisterAll();
        Bukkit.setServer(server);
    }

    /** 服务器。 */
    public Server server() { return server; }

    /** 登记并启用 ProtocolLib、Vault、PlayerPoints 替身插件。 */
    public void registerStandIns() {
        enable(new com.comphenix.protocol.ProtocolLib(), "ProtocolLib");
        enable(new net.milkbowl.vault.Vault(), "Vault");
        enable(new org.black_ixx.playerpoints.PlayerPoints(), "PlayerPoints");
    }

    private void enable(JavaPlugin p, String name) {
        p.init(name, new File(serverDir, "plugins/" + name));
        server.getPluginManager().addPlugin(p);
        server.getPluginManager().enablePlugin(p);
    }

    /** 按类路径的 plugin.yml 载入并启用插件（命令、别名、权限默认值）。 */
    public JavaPlugin loadPlugin() {
        Map<String, Object> yml;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = map(new Yaml(new SafeConstructor()).load(in));
            plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String name = (String) yml.get("name");
        plugin.init(name, new File(serverDir, "plugins/" + name));
        for (Map.Entry<String, Object> e : map(yml.get("commands")).entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            Object aliases = map(e.getValue()).get("aliases");
            if (aliases != null) {
                command.setAliases(aliases instanceof List ? ((List<?>) aliases).stream().map(String::valueOf)
                        .collect(Collectors.toList()) : Collections.singletonList(aliases.toString()));
            }
            server.addCommand(command);
        }
        for (Map.Entry<String, Object> e : map(yml.get("permissions")).entrySet()) {
            // Only a literal true default grants a permission, so op and not op defaults from
            // plugin.yml are read as false.
            server.declarePermission(e.getKey(), "true".equals(String.valueOf(map(e.getValue()).get("default"))));
        }
        server.getPluginManager().addPlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.<String, Object>emptyMap();
    }

    /** 停用插件：onDisable，再取消其任务、注销其监听。 */
    public void disablePlugin() { server.getPluginManager().disablePlugin(plugin); }

    /** 玩家上线：离线模式 UUID，背包、位置、op 按 UUID 记住。 */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player old = server.getKnownPlayer(id);
        // A second join under an online name returns the same player, whereas a real server kicks
        // the older session.
        if (old != null && old.isOnline()) {
            return old;
        }
        Player player = new Player(server, name, id, old == null ? spawn : old.getLocation());
        if (old != null) {
            player.setOp(old.isOp());
            for (int i = 0; i < 36; i++) {
                player.getInventory().setItem(i, old.getInventory().getItem(i));
            }
            player.getInventory().setHeldItemSlot(old.getInventory().getHeldItemSlot());
        }
        server.addPlayer(player);
        Output.line("[join] " + name);
        // Only PlayerJoinEvent fires, with none of the login or pre-login events a real server
        // raises first.
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** 玩家下线：先触发 PlayerQuitEvent 再离线。 */
    public void quit(String name) {
        Player player = online(name);
        if (player != null) {
            server.getPluginManager().callEvent(new PlayerQuitEvent(player));
            server.removePlayer(player);
            Output.line("[quit] " + name);
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            Output.line("[server] " + name + " 不在线");
        }
        return player;
    }

    /** 玩家输入以 '/' 开头的命令：先触发 PlayerCommandPreprocessEvent。 */
    public void playerCommand(String name, String line) {
        Player player = online(name);
        if (player != null) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                // Dispatches the original line, so a listener's change to the event message is not
                // used, unlike a real server, which runs the possibly rewritten message.
                server.dispatchCommand(player, line.substring(1));
            }
        }
    }

    /** 控制台执行命令，'/' 可有可无。 */
    public void console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
    }

    /** 补全一行命令，末尾空格算一个空参数；无结果为空表。 */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = server.getPluginCommand(parts[0]);
        Object completer = command == null ? null : command.getTabCompleter();
        completer = completer == null && command != null ? command.getExecutor() : completer;
        List<String> result = completer instanceof TabCompleter ? ((TabCompleter) completer)
                .onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length)) : null;
        // A null answer gives an empty list here, while Bukkit's command would offer matching
        // online player names.
        return result == null ? new ArrayList<String>() : result;
    }

    /** 立刻走一刻。 */
    public void tick() { server.getScheduler().tick(); }

    /** 每 50 毫秒一刻，走这么多秒。 */
    public void runFor(double seconds) { runUntil(() -> false, seconds); }

    /** 每 50 毫秒一刻，直到条件成立或超时；返回条件。 */
    public boolean runUntil(BooleanSupplier condition, double timeoutSeconds) {
        long start = System.nanoTime();
        for (long n = 1; !condition.getAsBoolean(); n++) {
            if (System.nanoTime() - start >= timeoutSeconds * 1e9) {
                return condition.getAsBoolean();
            }
            tick();
            sleepUntil(start + n * 50_000_000L);
        }
        return true;
    }

    private static void sleepUntil(long nanoTime) {
        try {
            Thread.sleep(Math.max(0, (nanoTime - System.nanoTime()) / 1_000_000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** 处理一行输入：join、quit、wait、"名字: /命令"，空行忽略，其余当控制台命令。 */
    public void handle(String line) {
        String[] w = line.trim().split(" ", 2);
        if (w[0].isEmpty()) {
            return;
        } else if (w.length == 2 && w[0].equals("join")) {
            join(w[1]);
        } else if (w.length == 2 && w[0].equals("quit")) {
            quit(w[1]);
        } else if (w.length == 2 && w[0].equals("wait")) {
            runFor(Double.parseDouble(w[1]));
        } else if (w.length == 2 && w[0].endsWith(":") && w[1].startsWith("/")) {
            playerCommand(w[0].substring(0, w[0].length() - 1), w[1]);
        } else {
            console(line.trim());
        }
    }

    /** 入口：服务器目录 run；读标准输入逐行处理，stop 或输入结束时退出。 */
    public static void main(String[] args) throws Exception {
        Host host = new Host(new File("run"));
        host.registerStandIns();
        YamlConfiguration config = new YamlConfiguration();
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("config.yml")) {
            config.loadFromString(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                    .collect(Collectors.joining("\n")));
        }
        PaymentGateway gateway = PaymentGateway.start(new URL(config.getString("payment.gateway-url")).getPort());
        host.loadPlugin();
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        String end = new String("stop"); // 独立对象：用 == 认出输入结束
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l = in.readLine(); l != null; l = in.readLine()) {
                    queue.add(l);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            queue.add(end);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            host.tick();
            String line = queue.poll();
            if (line != null) {
                if (line != end) {
                    System.out.println("> " + line);
                }
                if (line.trim().equals("stop")) {
                    host.disablePlugin();
                    gateway.stop();
                    System.exit(0);
                }
                try {
                    host.handle(line);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            sleepUntil(next);
        }
    }
}
