/*
 * Drives /dorvitix pay against a PaymentGateway whose orders stay pending, and checks the stored
 * order and the QR map, which is decoded back to the gateway's pay URL. It also covers the
 * messages, sound and lock state for cancel, bad amounts, console use, text mode, timeout and an
 * unreachable gateway. Before each test the gateway URL, qr.mode and timeout are reset and Output
 * is cleared; after each test steve's lock is released, so no test leaks a lock into the next.
 */
package app.dorvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Output;
import standin.PaymentGateway;

class PayTest {

    static Host host;
    static PaymentGateway gateway;
    static Player steve;

    @BeforeAll
    static void start() throws Exception {
        host = Harness.start(true);
        gateway = PaymentGateway.start(0);
        steve = host.join("Steve");
    }

    @BeforeEach
    void reset() {
        Harness.config().set("payment.gateway-url", "http://127.0.0.1:" + gateway.port());
        Harness.config().set("qr.mode", "map");
        Harness.config().set("payment.timeout", 300);
        Output.clear();
    }

    @AfterEach
    void release() {
        Harness.core().getLockManager().release(steve);
    }

    /**
     * Reads the 128 by 128 canvas row by row, with i % 128 as x and i / 128 as y, turns each
     * palette index into RGB through MapPalette, and has ZXing read the text; decode throws if no
     * code is found.
     */
    static String decode(MapCanvas canvas) throws Exception {
        int[] pixels = new int[128 * 128];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = MapPalette.getColor(canvas.getPixel(i % 128, i / 128)).getRGB();
        }
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(128, 128, pixels)))).getText();
    }

    @Test
    void payStoresOrderShowsScannableMapAndStaysPending() throws Exception {
        String orderNo = Harness.pay("Steve", "10");
        Map<String, Object> order = Harness.core().getPaymentDAO().getOrder(orderNo);
        assertEquals("Steve", order.get("name"));
        assertEquals(10.0, order.get("amount"));
        // The amount is written with two decimals in the URL, so 10 becomes 10.00.
        assertEquals("http://127.0.0.1:" + gateway.port() + "/pay?order=" + orderNo + "&amount=10.00",
                decode(steve.getShownMap()));
        // Slot 36 is the first hotbar slot in window numbering, so the map reaches the client as a
        // single FILLED_MAP.
        assertTrue(Harness.saw("[packet] Steve SET_SLOT ints=[0, 0, 36] items=[FILLED_MAP x1]"));
        assertTrue(Harness.saw("[Steve] [DorviTix] 请扫描手中地图上的二维码完成支付，输入 /dorvitix cancel 取消。"));

        // After 2.5 seconds with a pending gateway, the lock and the order's map id remain and the
        // player's total is still 0.
        host.runFor(2.5);
        assertTrue(Harness.core().getLockManager().isLocked(steve));
        assertTrue(Harness.core().getOrderMapIdMap().containsKey(orderNo));
        assertEquals(0.0, Harness.core().getPaymentDAO().getTotalAmount(steve.getUniqueId().toString()));
    }

    @Test
    void cancelReleasesTheLockOnce() {
        Harness.pay("Steve", "10");
        Output.clear();
        host.playerCommand("Steve", "/dorvitix cancel");
        // The second cancel finds nothing pending and gets the no-pending message instead of
        // releasing again.
        host.playerCommand("Steve", "/dorvitix cancel");
        assertTrue(Harness.saw("[Steve] [DorviTix] 已取消支付二维码。"));
        assertTrue(Harness.saw("[sound] Steve BLOCK_NOTE_BLOCK_BASS 1.0 0.5"));
        assertTrue(Harness.saw("[Steve] [DorviTix] 你当前没有待支付的二维码。"));
        assertFalse(Harness.core().getLockManager().isLocked(steve));
    }

    @Test
    void badAmountsAndConsoleMakeNoOrder() {
        // All four are rejected, including NaN, which parses as a double; the check below counts
        // one rejection message for each.
        for (String amount : new String[] {"abc", "0", "-5", "NaN"}) {
            host.playerCommand("Steve", "/dorvitix pay " + amount);
        }
        host.console("dorvitix pay 10");
        host.runFor(0.3);
        assertEquals(4, Output.lines().stream().filter(l -> l.contains("金额必须是大于 0 的数字")).count());
        assertTrue(Harness.saw("[console] 只有玩家可以使用这个命令。"));
        // No gateway line appears, so neither the rejected amounts nor the console sent a request.
        assertFalse(Harness.saw("[gateway]"));
    }

    @Test
    void textModeSendsQrLinesAndNoMap() {
        Harness.config().set("qr.mode", "text");
        String orderNo = Harness.pay("Steve", "10");
        // Text mode sends the player more than 20 lines drawn with full-block characters, produces
        // no map output and records no map id for the order.
        assertTrue(Output.lines().stream().filter(l -> l.startsWith("[Steve] ") && l.contains("█")).count() > 20);
        assertFalse(Harness.saw("[map]"));
        assertFalse(Harness.core().getOrderMapIdMap().containsKey(orderNo));
    }

    @Test
    void timeoutReleasesLockAndTellsPlayer() {
        // With a 1-second timeout the timeout message must appear within the 5-unit wait, after
        // which the lock and the map id are gone.
        Harness.config().set("payment.timeout", 1);
        String orderNo = Harness.pay("Steve", "10");
        assertTrue(host.runUntil(() -> Harness.saw("订单 " + orderNo + " 已超时"), 5));
        assertFalse(Harness.core().getLockManager().isLocked(steve));
        assertNull(Harness.core().getOrderMapIdMap().get(orderNo));
    }

    @Test
    void unreachableGatewayIsLoggedAndPlayerTold() throws Exception {
        // Starting and then stopping a gateway leaves a known port with nothing listening on it.
        PaymentGateway closed = PaymentGateway.start(0);
        closed.stop();
        Harness.config().set("payment.gateway-url", "http://127.0.0.1:" + closed.port());
        host.playerCommand("Steve", "/dorvitix pay 10");
        assertTrue(host.runUntil(() -> Harness.saw("[Steve] [DorviTix] 支付网关暂时无法连接"), 5));
        assertTrue(Harness.saw("[WARNING] [DorviTix] 订单 "));
        assertFalse(Harness.core().getLockManager().isLocked(steve));
    }
}
