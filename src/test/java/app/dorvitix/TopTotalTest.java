/*
 * Writes orders straight into the DAO and checks the replies of /dorvitix top and total, tab
 * completion and permissions. The tests run in a fixed order and share the DAO's contents, so each
 * expected value builds on the orders earlier tests added; the server total in test 3, for
 * example, counts orders from tests 1 and 2. console() strips the "[console] " prefix so rows can
 * be compared directly.
 */
package app.dorvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.Host;
import standin.Output;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TopTotalTest {

    static Host host;
    /**
     * Keeps order numbers unique, T0, T1 and so on, across all tests in the class.
     */
    static int orders;

    @BeforeAll
    static void start() throws Exception {
        host = Harness.start(true);
    }

    @BeforeEach
    void clear() {
        Output.clear();
    }

    static String order(String name, double amount, boolean reported) {
        String orderNo = "T" + orders++;
        // The UUID is derived from "OfflinePlayer:" plus the name, as Bukkit does in offline mode,
        // so one name always gets one UUID; test 3 relies on the joined Steve matching his orders.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Harness.core().getPaymentDAO().createOrder(orderNo, uuid.toString(), name, amount, "微信支付");
        // Only reported orders are counted, which is why Steve's unreported 100 never shows and
        // his total stays 30.00.
        if (reported) {
            Harness.core().getPaymentDAO().markReported(orderNo);
        }
        return orderNo;
    }

    static List<String> console() {
        // 10 is the length of "[console] ".
        return Output.lines().stream().filter(l -> l.startsWith("[console] ")).map(l -> l.substring(10))
                .collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void topShowsEmptyThenPlayersHighestFirst() {
        host.console("dorvitix top");
        assertEquals(Arrays.asList("===== 支付排行榜 =====", "暂无支付记录。", "======================"), console());

        order("Alex", 12.5, true);
        order("Steve", 30, true);
        order("Steve", 100, false);
        Output.clear();
        host.console("dorvitix top");
        assertEquals(Arrays.asList("===== 支付排行榜 =====", "1. Steve - 30.00 元", "2. Alex - 12.50 元",
                "======================"), console());
    }

    @Test
    @Order(2)
    void topSumsPerPlayerAndKeepsTen() {
        // P1 to P11 pay 101 to 111 and P1 then adds 20, reaching 121; only ten rows are shown, so
        // the list has 12 lines with the header and footer, row 10 is P3 at 103 and P2 is cut off.
        for (int i = 1; i <= 11; i++) {
            order("P" + i, 100 + i, true);
        }
        order("P1", 20, true);
        host.console("dorvitix top");
        List<String> rows = console();
        assertEquals(12, rows.size());
        assertEquals("1. P1 - 121.00 元", rows.get(1));
        assertEquals("2. P11 - 111.00 元", rows.get(2));
        assertEquals("10. P3 - 103.00 元", rows.get(10));
    }

    @Test
    @Order(3)
    void totalOfSelfOtherAndAll() {
        host.console("dorvitix total Steve");
        Player steve = host.join("Steve");
        host.playerCommand("Steve", "/dorvitix total");
        host.console("dorvitix total all");
        // 101 to 111 sums to (101 + 111) * 11 / 2 = 1166; adding 12.5, 30 and 20 gives 1228.50,
        // without the unreported 100.
        double all = 12.5 + 30 + 20 + (101 + 111) * 11 / 2.0;
        assertEquals(Arrays.asList("[DorviTix] Steve 的累计支付金额: 30.00 元",
                "[DorviTix] 全服累计支付金额: " + String.format("%.2f", all) + " 元"), console());
        assertTrue(Harness.saw("[Steve] [DorviTix] 你的累计支付金额: 30.00 元"));
        host.quit(steve.getName());
    }

    @Test
    @Order(4)
    void totalNotFoundPlayerOnlyAndUsage() {
        // Nobody has only an unreported order, so he gets the same not-found reply as Ghost; a
        // bare total from the console is refused as player-only, and two arguments bring usage
        // under the name typed.
        order("Nobody", 5, false);
        host.console("dorvitix total Nobody");
        host.console("dorvitix total Ghost");
        host.console("dorvitix total");
        host.console("dorvitix total a b");
        host.console("yp total a b");
        assertEquals(Arrays.asList("[DorviTix] 没有找到该玩家的支付记录。", "[DorviTix] 没有找到该玩家的支付记录。",
                "只有玩家可以使用这个命令。", "[DorviTix] 用法: /dorvitix total [玩家名|all]",
                "[DorviTix] 用法: /yp total [玩家名|all]"), console());
    }

    @Test
    @Order(5)
    void tabCompletesOnlineNamesAndAllForAdmins() {
        Player alex = host.join("Alex");
        // A non-op gets subcommands starting with t and only online names; after setOp, "all" is
        // offered as well.
        assertEquals(Arrays.asList("top", "total"), host.tabComplete(alex, "dorvitix t"));
        assertEquals(Arrays.asList("Alex"), host.tabComplete(alex, "dorvitix total "));
        alex.setOp(true);
        assertEquals(Arrays.asList("Alex", "all"), host.tabComplete(alex, "yp total "));
    }

    @Test
    @Order(6)
    void aliasWorksAndPermissionIsChecked() {
        Player alex = host.join("Alex");
        // With op removed, top still works through the alias; once dorvitix.command.top is denied,
        // only the no-permission line is printed and top drops out of tab completion.
        alex.setOp(false);
        host.playerCommand("Alex", "/yp top");
        assertTrue(Harness.saw("[Alex] 1. P1 - 121.00 元"));
        alex.setPermission("dorvitix.command.top", false);
        Output.clear();
        host.playerCommand("Alex", "/yp top");
        assertEquals(Arrays.asList("[Alex] [DorviTix] 你没有权限使用这个命令。"), Output.lines());
        assertFalse(host.tabComplete(alex, "yp ").contains("top"));
    }
}
