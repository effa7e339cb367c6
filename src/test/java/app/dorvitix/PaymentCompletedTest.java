/*
 * Covers what follows once an order is reported paid. Harness.gateway answers "paid 60" to every
 * query, so each order placed through pay completes. A Recorder listener stores
 * PaymentCompletedEvent, and whether it ran asynchronously off the main thread, together with
 * PlayerPointsChangedEvent in static concurrent collections that the tests read. Each test resets
 * the economy to enabled PlayerPoints before it checks totals, event fields, deposits, tiered
 * commands, offline and unknown orders, and FREE_ orders.
 */
package app.dorvitix;

import static app.dorvitix.Harness.core;
import static app.dorvitix.Harness.host;
import static app.dorvitix.Harness.saw;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yutay.dorvitix.Dorvitix;
import org.yutay.dorvitix.event.PaymentCompletedEvent;
import org.yutay.dorvitix.event.PlayerPointsChangedEvent;
import standin.Output;

class PaymentCompletedTest {

    /**
     * Concurrent collections, because events may be called on async threads while the test thread
     * reads them.
     */
    static final Map<String, PaymentCompletedEvent> PAID = new ConcurrentHashMap<>();
    static final List<String> ASYNC = new CopyOnWriteArrayList<>();
    static final List<PlayerPointsChangedEvent> POINTS = new CopyOnWriteArrayList<>();
    static Player steve;

    public static final class Recorder implements Listener {
        @EventHandler
        public void paid(PaymentCompletedEvent e) {
            PAID.put(e.getOrderNo(), e);
            // Adds the order only when the event declares itself asynchronous and really runs off
            // the primary thread.
            if (e.isAsynchronous() && !Bukkit.isPrimaryThread()) ASYNC.add(e.getOrderNo());
        }

        @EventHandler
        public void points(PlayerPointsChangedEvent e) {
            POINTS.add(e);
        }
    }

    @BeforeAll
    static void start() throws IOException {
        Harness.start(true);
        Harness.gateway("paid 60");
        steve = host.join("Steve");
        host.join("Alex");
        Bukkit.getPluginManager().registerEvents(new Recorder(), Dorvitix.getInstance());
    }

    @BeforeEach
    void reset() {
        Output.clear();
        Harness.config().set("economy.type", "playerpoints");
        Harness.config().set("economy.enabled", true);
    }

    /** Pays through /dorvitix pay and waits until the on-success command has been dispatched. */
    static String payAndWait(String name, String amount) {
        String order = Harness.pay(name, amount);
        assertNotNull(order);
        // Double.valueOf turns "60" into 60.0, the form the thanks command prints; the extra 0.4
        // seconds let commands issued after it run.
        assertTrue(host.runUntil(() -> saw("/say 感谢 " + name + " 赞助 " + Double.valueOf(amount) + " 元"), 10));
        host.runFor(0.4);
        return order;
    }

    /** Checks an order off the main thread, as the watcher does, then lets the main thread run. */
    static void check(String order, boolean paid) {
        // supplyAsync runs the check on the common pool, off the main thread; the IOException is
        // wrapped so it can leave the lambda and then surfaces from join.
        assertEquals(paid, CompletableFuture.supplyAsync(() -> {
            try {
                return core().getPaymentChannel().checkOrder(order);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).join());
    }

    static long count(String text) {
        return Output.lines().stream().filter(l -> l.contains(text)).count();
    }

    static double total(UUID id) {
        return core().getPaymentDAO().getTotalAmount(id.toString());
    }

    @Test
    void paidOrderIsReportedRewardedAndReleased() {
        double before = total(steve.getUniqueId());
        String order = Harness.pay("Steve", "60");
        assertTrue(core().getLockManager().isLocked(steve));
        // A pending redeem code is filed under the order; the last assertion shows that completion
        // removes it.
        core().getPendingRedeemOrders().put(order, "CODE");
        assertTrue(host.runUntil(() -> saw("/say 感谢 Steve 赞助 60.0 元"), 10));

        assertEquals(before + 60, total(steve.getUniqueId()), 1e-9);
        PaymentCompletedEvent e = PAID.get(order);
        assertNotNull(e);
        assertTrue(ASYNC.contains(order));
        assertEquals("wechat", e.getChannel());
        assertEquals(60.0, e.getAmount());
        // Paying 60 gives 600 points, both in the event and in the PlayerPoints balance checked
        // below.
        assertEquals(600.0, e.getPoints());
        assertTrue(e.isOnline());
        assertFalse(e.isFree());
        assertEquals(600, core().getPlayerPointsAPI().look(steve.getUniqueId()));
        assertTrue(POINTS.stream().anyMatch(p -> p.getUniqueId().equals(steve.getUniqueId())
                && p.getPoints() == 600.0 && p.getEconomyType().equals("playerpoints")));
        assertTrue(saw("[Steve] [DorviTix] 支付成功！你获得了 600 点。"));
        assertTrue(saw("[sound] Steve ENTITY_PLAYER_LEVELUP"));
        assertFalse(core().getLockManager().isLocked(steve));
        assertFalse(core().getPendingRedeemOrders().containsKey(order));
    }

    @Test
    void commandTiersFollowAmountsTotalsAndRecentTotals() {
        // Paying 10 runs only the diamond-1 tier and no recent-total line.
        payAndWait("Alex", "10");
        assertEquals(1, count("[server] /give Alex diamond 1"));
        assertEquals(0, count("diamond 5"));
        assertEquals(0, count("近 24小时"));

        // Paying 60 runs the diamond-1 then the diamond-5 command, and the recent-total line shows
        // 10 + 60 = 70.00.
        payAndWait("Alex", "60");
        List<String> lines = Output.lines();
        int one = lines.indexOf("[server] /give Alex diamond 1");
        int five = lines.indexOf("[server] /give Alex diamond 5");
        assertTrue(one >= 0 && five > one, lines.toString());
        assertTrue(saw("[server] /say Alex 近 24小时 内赞助 70.00 元"));
        assertEquals(0, count("累计赞助达到"));

        // The 50 payment takes Alex's total from 70 to 120, past 100, so the milestone fires once;
        // the next 10, at a total of 130, does not fire it again.
        payAndWait("Alex", "50");
        assertEquals(1, count("[server] /say Alex 累计赞助达到 100.0 元"));
        payAndWait("Alex", "10");
        assertEquals(0, count("累计赞助达到"));
    }

    @Test
    void economyTypeAndSwitchDecideTheDeposit() {
        // With vault the 600 goes in as money and no points line is written; with economy disabled
        // the message reports 0 and neither deposit is made.
        Harness.config().set("economy.type", "vault");
        payAndWait("Steve", "60");
        assertTrue(saw("[money] Steve +600.00"));
        assertTrue(saw("你获得了 600 点"));
        assertEquals(0, count("[points]"));

        Harness.config().set("economy.enabled", false);
        payAndWait("Steve", "60");
        assertTrue(saw("[Steve] [DorviTix] 支付成功！你获得了 0 点。"));
        assertEquals(0, count("[points]") + count("[money]"));
    }

    @Test
    void offlineUnknownAndFreeOrders() {
        UUID ghost = UUID.randomUUID();
        String order = "DT-offline-" + System.nanoTime();
        // An order for a random UUID that never joined, driven by check instead of a command, is
        // still rewarded with the total, both tiers, 1200 points and the milestone, and its event
        // reports offline.
        core().getPaymentDAO().createOrder(order, ghost.toString(), "Herobrine", 120, "微信支付");
        check(order, true);
        assertTrue(host.runUntil(() -> saw("/say 感谢 Herobrine 赞助 120.0 元"), 10));
        host.runFor(0.4);
        assertEquals(120, total(ghost), 1e-9);
        assertFalse(PAID.get(order).isOnline());
        assertTrue(saw("[server] /give Herobrine diamond 1") && saw("[server] /give Herobrine diamond 5"));
        assertEquals(1200, core().getPlayerPointsAPI().look(ghost));
        assertTrue(saw("[server] /say Herobrine 累计赞助达到 100.0 元"));

        Output.clear();
        // The gateway reports NOPE paid, but with no stored order only a warning is logged and no
        // command runs.
        check("NOPE", true);
        host.runFor(0.5);
        assertTrue(saw("[WARNING] [DorviTix] 找不到支付完成的订单"));
        assertEquals(0, count("[server] /"));

        Output.clear();
        // An order number starting with FREE_ gets the redeem message and an event with 0 points,
        // and no deposit or command.
        String free = "FREE_" + System.nanoTime();
        core().getPaymentDAO().createOrder(free, steve.getUniqueId().toString(), "Steve", 60, "微信支付");
        check(free, true);
        assertTrue(host.runUntil(() -> saw("[Steve] [DorviTix] 兑换成功！"), 10));
        host.runFor(0.5);
        assertEquals(0.0, PAID.get(free).getPoints());
        assertEquals(0, count("[points]") + count("[money]") + count("[server] /"));
    }
}
