/*
 * Boots the plugin directly on a new Host whose messages.yml already holds an emoji. It checks
 * start-up logging, the file rewritten without the emoji, creation of config.yml, the choice of
 * MapLockManager, usage replies under both command names, default text for keys the file lacks,
 * and a locked payment. Disabling then clears the lock, and afterwards the DAO answers 0.0 while
 * logging a query failure.
 */
package app.dorvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.yutay.dorvitix.internal.DorviTixCore;
import standin.Host;
import standin.PaymentGateway;

class StartTest {

    @Test
    void startsThroughPluginYmlRepairsMessagesAnswersAndStops() throws Exception {
        File dir = Files.createTempDirectory("dorvitix").toFile();
        File messages = new File(dir, "plugins/DorviTix/messages.yml");
        messages.getParentFile().mkdirs();
        // The surrogate pair is a single emoji, four bytes in UTF-8; the expected file below is
        // the same text with exactly that character removed.
        Files.write(messages.toPath(), "usage: \"&e用法\uD83D\uDE00: /{command}\"\n".getBytes(StandardCharsets.UTF_8));

        // Stored in Harness.host so that Harness.pay drives this host.
        Host host = Harness.host = new Host(dir);
        host.registerStandIns();
        host.loadPlugin();
        DorviTixCore core = DorviTixCore.getInstance();
        assertTrue(Harness.saw("[INFO] [DorviTix] 声音工具已初始化"));
        assertEquals("usage: \"&e用法: /{command}\"\n",
                new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dir, "plugins/DorviTix/config.yml").exists());
        assertInstanceOf(MapLockManager.class, core.getLockManager());

        host.console("dorvitix");
        assertTrue(Harness.saw("[console] [DorviTix] 用法: /dorvitix"));
        Player steve = host.join("Steve");
        // An unknown subcommand gets the usage line with the alias typed, yp, filled in for
        // {command}.
        host.playerCommand("Steve", "/yp nothing");
        assertTrue(Harness.saw("[Steve] [DorviTix] 用法: /yp"));
        // 数据目录的 messages.yml 缺少的键取插件包内的默认值
        host.playerCommand("Steve", "/dorvitix cancel");
        assertTrue(Harness.saw("[Steve] [DorviTix] 你当前没有待支付的二维码。"));

        PaymentGateway gateway = PaymentGateway.start(0);
        Harness.config().set("payment.gateway-url", "http://127.0.0.1:" + gateway.port());
        Harness.pay("Steve", "10");
        assertTrue(core.getLockManager().isLocked(steve));

        host.disablePlugin();
        gateway.stop();
        assertTrue(Harness.saw("[INFO] [DorviTix] DorviTix 已停用"));
        assertFalse(core.getLockManager().isLocked(steve));
        // After disable, getTotalAmountAll returns 0.0 and a SEVERE query failure is logged,
        // rather than an exception reaching the test.
        assertEquals(0.0, core.getPaymentDAO().getTotalAmountAll());
        assertTrue(Harness.saw("[SEVERE] [DorviTix] 数据库查询失败"));
    }
}
