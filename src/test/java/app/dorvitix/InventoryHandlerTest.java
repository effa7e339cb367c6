/*
 * Starts the plugin without the optional plugins and follows the inventory fallback:
 * InventoryRewardHandler is the lock manager, the QR map goes into slot 0 with the order's map id,
 * the map is removed once the gateway reports the order paid while the amount is still recorded,
 * and with a full inventory the map drops at the player's feet.
 */
package app.dorvitix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.junit.jupiter.api.Test;
import standin.Host;

class InventoryHandlerTest {

    /**
     * Counts FILLED_MAP stacks rather than items, and skips empty slots, which are null.
     */
    static long maps(Player player) {
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(i -> i.getType() == Material.FILLED_MAP).count();
    }

    @Test
    void withoutProtocolLibTheMapGoesToTheInventoryAndLeavesWhenPaid() throws Exception {
        Host host = Harness.start(false);
        assertInstanceOf(InventoryRewardHandler.class, Harness.core().getLockManager());
        Player steve = host.join("Steve");
        // Every query is answered "paid 10", so each order placed afterwards completes at its next
        // check.
        Harness.gateway("paid 10");

        String orderNo = Harness.pay("Steve", "10");
        ItemStack map = steve.getInventory().getItem(0);
        assertEquals(Material.FILLED_MAP, map.getType());
        // The map id the core stored for this order must equal the id in the item's MapMeta; the
        // cast unboxes the stored Integer.
        assertEquals((int) Harness.core().getOrderMapIdMap().get(orderNo), ((MapMeta) map.getItemMeta()).getMapId());

        // 没有 PlayerPoints：支付成功但经济前置未就绪
        assertTrue(host.runUntil(() -> Harness.saw("经济插件未就绪"), 5));
        // One more tick before counting maps, so work done after the message is logged has run.
        host.tick();
        assertEquals(0, maps(steve));
        // The 10.0 payment is still added to the player's total even though no deposit took place.
        assertEquals(10.0, Harness.core().getPaymentDAO().getTotalAmount(steve.getUniqueId().toString()));

        // 背包已满：地图掉落在玩家脚下
        for (int i = 0; i < 36; i++) steve.getInventory().setItem(i, new ItemStack(Material.STONE));
        Harness.pay("Steve", "10");
        assertTrue(Harness.saw("[world] 掉落 FILLED_MAP x1"));
    }
}
