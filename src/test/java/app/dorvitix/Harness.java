/*
 * Boots the plugin once on a Host in a temporary directory and gives every test class shared
 * helpers: the live config and core singleton, a search over captured Output, a local HTTP
 * gateway, and a player payment that runs until its order number appears. start must run before
 * the other helpers, because they reach the plugin instance and the static host field that start
 * sets. All of this state is static, so tests in one JVM share one server and one plugin.
 */
package app.dorvitix;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.configuration.file.FileConfiguration;
import org.yutay.dorvitix.Dorvitix;
import org.yutay.dorvitix.internal.DorviTixCore;
import standin.Host;
import standin.Output;

/**
 * 测试用：在替身服务器上按 plugin.yml 启动插件（每个 JVM 一次），并提供回答 paid 的测试网关
 */
final class Harness {

    /**
     * Set by start, and assigned directly by StartTest, so that pay drives whichever Host is
     * current; it is null until then.
     */
    static Host host;
    static File serverDir;

    private Harness() {
    }

    /** 启动替身服务器与插件；standIns 为 false 时没有 ProtocolLib、Vault、PlayerPoints。 */
    static Host start(boolean standIns) throws IOException {
        serverDir = Files.createTempDirectory("dorvitix").toFile();
        host = new Host(serverDir);
        if (standIns) {
            host.registerStandIns();
        }
        host.loadPlugin();
        // Set only after loadPlugin, because config() reaches the config through the loaded plugin
        // instance.
        config().set("payment.check-interval", 1);
        return host;
    }

    static DorviTixCore core() {
        return DorviTixCore.getInstance();
    }

    static FileConfiguration config() {
        return Dorvitix.getInstance().getConfig();
    }

    /** 是否有一行输出包含该文字。 */
    static boolean saw(String text) {
        return Output.lines().stream().anyMatch(line -> line.contains(text));
    }

    /** 测试网关：/create 回答支付地址，/query 回答 queryAnswer；插件改为连接它。 */
    static HttpServer gateway(String queryAnswer) throws IOException {
        // Port 0 lets the OS choose a free port; the port is read back after start and written
        // into payment.gateway-url, so gateway must be called before pay.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // /create echoes the request's query string into a pay URL, so the order and amount
            // parameters come back in the address; every other path gets the fixed queryAnswer,
            // for example "paid 10".
            byte[] body = (exchange.getRequestURI().getPath().equals("/create")
                    ? "http://127.0.0.1/pay?" + query : queryAnswer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        config().set("payment.gateway-url", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** 玩家输入 /dorvitix pay AMOUNT，等到二维码送达，返回订单号。 */
    static String pay(String name, String amount) {
        // Clearing first keeps the order-number pattern from matching a line left by an earlier
        // payment.
        Output.clear();
        host.playerCommand(name, "/dorvitix pay " + amount);
        Pattern created = Pattern.compile("订单 (\\S+) 已创建");
        String[] order = new String[1];
        // The assignment inside map yields the non-null group, so isPresent ends the wait at the
        // first matching line; if no line matches within the limit, order[0] stays null and pay
        // returns null.
        host.runUntil(() -> Output.lines().stream().map(created::matcher).filter(Matcher::find)
                .findFirst().map(m -> order[0] = m.group(1)).isPresent(), 10);
        // One more tick after the created line, so work queued right after it has run before
        // callers inspect inventory or packets.
        host.tick();
        return order[0];
    }
}
