/*
 * Runs the plugin on a host that reports Bukkit 1.12.2, with the optional plugins registered and a
 * long payment timeout, and checks where the held sword ends up. Each test starts with only a
 * diamond sword in held slot 2, pays, and then releases the lock by hand: it releases the normal
 * way, after an offline paid release followed by a rejoin, or after slot 2 has been overwritten.
 */
package app.dorvitix;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.*;
import org.yutay.dorvitix.Dorvitix;
import standin.PaymentGateway;

/** 旧版本（1.12）：手持物品备份到 lock_states.yml，解锁时归还 */
class LegacyLockTest {
    static Player steve;
    static PlayerInventory inv;

    @BeforeAll
    static void up() throws Exception {
        // Set before Harness.start so the version is in place when the host and plugin are
        // created; the property then stays set for the rest of the JVM.
        System.setProperty("standin.bukkit-version", "1.12.2-R0.1-SNAPSHOT");
        Harness.start(true);
        // Points the plugin at this PaymentGateway on a free port, so the tests decide when each
        // lock is released.
        Harness.config().set("payment.gateway-url", "http://127.0.0.1:" + PaymentGateway.start(0).port());
        Harness.config().set("payment.timeout", 9999);
        steve = Harness.host.join("Steve");
        inv = steve.getInventory();
        inv.setHeldItemSlot(2);
        // The reason for the offset is that a durability of zero would otherwise match a first map
        // id of zero by chance.
        org.bukkit.Bukkit.createMap(steve.getWorld()); // 地图 id 不从 0 起
    }

    @BeforeEach
    void sword() {
        // Clears all 36 slots before each test, so a sword moved to slot 0 in one test cannot
        // affect the next.
        for (int i = 0; i < 36; i++) inv.setItem(i, null);
        inv.setItem(2, new ItemStack(DIAMOND_SWORD));
    }

    /**
     * Reloads the file from disk on every call, so it shows what the plugin last saved, and
     * returns null once the player's entry is gone.
     */
    static String backup() {
        return YamlConfiguration.loadConfiguration(new File(Dorvitix.getInstance().getDataFolder(), "lock_states.yml"))
                .getString(steve.getUniqueId() + ".originalItem");
    }

    /**
     * release must return true, which means a lock was actually held.
     */
    static void release() { assertTrue(Harness.core().getLockManager().release(steve)); }

    @Test
    void swordBackIntoSlot() {
        String order = Harness.pay("Steve", "10");
        assertEquals(FILLED_MAP, inv.getItem(2).getType());
        // On this version the map id travels in the item's durability, so the stored Integer is
        // narrowed to a short for the comparison.
        assertEquals(Harness.core().getOrderMapIdMap().get(order).shortValue(), inv.getItem(2).getDurability());
        assertNotNull(backup());
        release();
        assertEquals(DIAMOND_SWORD, inv.getItem(2).getType());
        assertNull(backup());
    }

    @Test
    void paidWhileOfflineSwordBackAfterJoin() {
        String order = Harness.pay("Steve", "10");
        Harness.host.quit("Steve");
        // Releases by order while the player is offline, so the sword can only come back after the
        // rejoin and the half-second wait below.
        Harness.core().getLockManager().releaseOrder(order);
        // join returns a new Player object, so steve and inv are replaced and later tests use the
        // new references.
        steve = Harness.host.join("Steve");
        inv = steve.getInventory();
        Harness.host.runFor(0.5);
        release();
        assertEquals(DIAMOND_SWORD, inv.getItem(2).getType());
    }

    @Test
    void slotChangedSwordToFreeSlot() {
        Harness.pay("Steve", "10");
        // With slot 2 now taken by stone, release keeps the stone there and puts the sword into
        // slot 0, the first empty slot.
        inv.setItem(2, new ItemStack(STONE));
        release();
        assertEquals(STONE, inv.getItem(2).getType());
        assertEquals(DIAMOND_SWORD, inv.getItem(0).getType());
    }
}
