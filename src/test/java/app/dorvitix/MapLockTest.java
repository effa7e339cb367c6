/*
 * Exercises the 1.20 map lock with ProtocolLib, Vault and PlayerPoints present. While an order is
 * pending the player cannot change position, run most commands or trigger the listed events;
 * certain interactions cancel the payment and send the player back to where the lock began; client
 * packets are filtered; and outgoing item packets keep the map in the held slot. The tests share
 * static players and one plugin: Output is cleared before each test and steve's lock is released
 * after it. persistence runs last because it builds a second lock manager. fire and recv report
 * whether an event or a packet was cancelled.
 */
package app.dorvitix;

import static com.comphenix.protocol.PacketType.Play.Client.*;
import static org.junit.jupiter.api.Assertions.*;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers.ClientCommand;
import java.io.File;
import java.util.*;
import org.bukkit.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.*;
import org.yutay.dorvitix.Dorvitix;
import standin.*;

/** 任务 5：地图锁定（1.20 替身服务器） */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapLockTest {
    static Host host;
    static Player steve, alex;

    @BeforeAll
    static void up() throws Exception {
        host = Harness.start(true);
        Harness.config().set("payment.gateway-url", "http://127.0.0.1:" + PaymentGateway.start(0).port());
        Harness.config().set("payment.timeout", 9999);
        steve = host.join("Steve");
        alex = host.join("Alex");
        // Held slot 3 is what the checks below rely on: the HELD_ITEM_SLOT packet carrying 3 and
        // window slot 3 + 36.
        steve.getInventory().setHeldItemSlot(3);
    }

    @BeforeEach
    void clear() { Output.clear(); }

    @AfterEach
    void release() { Harness.core().getLockManager().release(steve); }

    static String pay() { return Harness.pay("Steve", "10"); }
    static boolean locked() { return Harness.core().getLockManager().isLocked(steve); }
    /**
     * callEvent runs every listener before it returns, so isCancelled gives the final outcome; the
     * cast means only Cancellable events may be passed.
     */
    static boolean fire(Event e) { Bukkit.getPluginManager().callEvent(e); return ((Cancellable) e).isCancelled(); }
    static boolean cmd(String c) { return fire(new PlayerCommandPreprocessEvent(steve, c)); }
    static Location moved(Location l, double dx) { return new Location(l.getWorld(), l.getX() + dx, l.getY(), l.getZ()); }
    static long count(String t) { return Output.lines().stream().filter(l -> l.contains(t)).count(); }
    static PacketContainer pk(PacketType t) { return new PacketContainer(t); }
    /**
     * Judges the packet by the last Output line alone, which the host ends with " cancelled" when
     * a listener dropped the packet.
     */
    static boolean recv(PacketContainer p) {
        ProtocolLibrary.getProtocolManager().receiveClientPacket(steve, p);
        List<String> l = Output.lines();
        return l.get(l.size() - 1).endsWith(" cancelled");
    }
    /**
     * Builds a POSITION packet offset by dx along X from the player's current server-side
     * location.
     */
    static PacketContainer pos(double dx) {
        PacketContainer p = pk(POSITION);
        Location l = steve.getLocation();
        p.getDoubles().write(0, l.getX() + dx).write(1, l.getY()).write(2, l.getZ());
        return p;
    }
    static YamlConfiguration states() {
        return YamlConfiguration.loadConfiguration(new File(Dorvitix.getInstance().getDataFolder(), "lock_states.yml"));
    }

    @Test
    void lockWhilePaying() {
        assertNotNull(pay());
        assertTrue(locked());
        Location at = steve.getLocation();
        // A move that changes X is cancelled, but the move on the next line, which only changes
        // yaw and pitch, is allowed, so the player can still look around.
        assertTrue(fire(new PlayerMoveEvent(steve, at, moved(at, 1))));
        assertFalse(fire(new PlayerMoveEvent(steve, at, new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), 90f, 20f))));
        host.playerCommand("Steve", "/spawn");
        assertTrue(Harness.saw("支付进行中"));
        // The blocked command never reaches the server's dispatch output.
        assertFalse(Harness.saw("[server] /spawn"));
        host.playerCommand("Steve", "/dorvitix cancel");
        assertTrue(Harness.saw("已取消支付二维码"));
        assertFalse(locked());
    }

    static List<Boolean> fireAll() {
        Location l = steve.getLocation();
        List<Boolean> r = new ArrayList<>();
        for (Event e : new Event[] {new PlayerTeleportEvent(steve, l, moved(l, 5)), new EntityDamageEvent(steve),
                new EntityDamageByEntityEvent(new Item(), steve), new EntityDamageByEntityEvent(steve, alex),
                new FoodLevelChangeEvent(steve), new PlayerPickupItemEvent(steve), new PlayerBedEnterEvent(steve),
                new PlayerFishEvent(steve), new InventoryDragEvent(steve), new PlayerItemHeldEvent(steve, 3, 5)}) {
            r.add(fire(e));
        }
        return r;
    }

    @Test
    void blockedOnlyWhileLocked() {
        pay();
        // All ten events are cancelled while locked, and the held-item change also sends a
        // HELD_ITEM_SLOT packet carrying slot 3, which puts the client back on the map slot.
        assertEquals(Collections.nCopies(10, true), fireAll());
        assertTrue(Harness.saw("[packet] Steve HELD_ITEM_SLOT ints=[3]"));
        Harness.core().getLockManager().release(steve);
        // After release the same events go through, so the cancellation depends only on the lock.
        assertEquals(Collections.nCopies(10, false), fireAll());
    }

    @Test
    void releaseTriggers() {
        // Each event gets its own payment; the player is moved 3 blocks first, so the X check
        // below shows that cancelling returns the player to the location held when the lock began.
        for (Event e : new Event[] {new PlayerInteractEvent(steve), new PlayerInteractEntityEvent(steve),
                new PlayerDropItemEvent(steve, new Item()), new InventoryClickEvent(steve), new InventoryOpenEvent(steve)}) {
            String n = e.getClass().getSimpleName();
            pay();
            Location at = steve.getLocation();
            steve.setLocation(moved(at, 3));
            assertTrue(fire(e), n);
            // An inventory click is cancelled but the lock ends only on the next tick, so locked()
            // is still true until host.tick().
            if (e instanceof InventoryClickEvent) {
                assertTrue(locked(), n);
                host.tick();
            }
            assertFalse(locked(), n);
            assertTrue(Harness.saw("已取消支付二维码") && Harness.saw("[sound] Steve "), n);
            assertEquals(at.getX(), steve.getLocation().getX(), n);
        }
    }

    @Test
    void allowedCommands() {
        pay();
        assertFalse(cmd("/YP CANCEL now"));
        assertTrue(cmd("/yp"));
        assertTrue(cmd("/dorvitix pay 5"));
    }

    @Test
    void clientPackets() {
        pay();
        // A 0.3 offset gets no POSITION packet back even after a tick, while a 0.6 offset does,
        // and only once the next tick has run.
        assertTrue(recv(pos(0.3)));
        host.tick();
        assertFalse(Harness.saw("[packet] Steve POSITION"));
        assertTrue(recv(pos(0.6)));
        assertFalse(Harness.saw("[packet] Steve POSITION"));
        host.tick();
        assertTrue(Harness.saw("[packet] Steve POSITION"));
        // Both arm swings are cancelled, but the in-progress message appears only once for the
        // two.
        assertTrue(recv(pk(ARM_ANIMATION)));
        assertTrue(recv(pk(ARM_ANIMATION)));
        assertEquals(1, count("支付进行中"));
        PacketContainer w = pk(WINDOW_CLICK);
        // A WINDOW_CLICK whose first integer is 2 is cancelled and still leaves the lock in place,
        // unlike the default WINDOW_CLICK in the loop below, which ends it.
        w.getIntegers().write(0, 2);
        assertTrue(recv(w));
        host.tick();
        assertTrue(locked());
        PacketContainer c = pk(CLIENT_COMMAND);
        c.getClientCommands().write(0, ClientCommand.OPEN_INVENTORY_ACHIEVEMENT);
        // Each packet gets a fresh payment: BLOCK_DIG and the default WINDOW_CLICK are cancelled,
        // the OPEN_INVENTORY_ACHIEVEMENT client command is let through, and all three end the lock
        // after a tick.
        for (PacketContainer p : new PacketContainer[] {pk(BLOCK_DIG), pk(WINDOW_CLICK), c}) {
            pay();
            assertEquals(p != c, recv(p), p.getType().toString());
            host.tick();
            assertFalse(locked(), p.getType().toString());
            assertTrue(Harness.saw("已取消支付二维码"));
        }
    }

    /**
     * Sends a stone SET_SLOT whose slot is integer index 2 and returns the item as it stands after
     * the outgoing listeners have run.
     */
    static ItemStack setSlot(int slot) {
        PacketContainer p = pk(PacketType.Play.Server.SET_SLOT);
        p.getIntegers().write(2, slot);
        p.getItemModifier().write(0, new ItemStack(Material.STONE));
        ProtocolLibrary.getProtocolManager().sendServerPacket(steve, p);
        return p.getItemModifier().read(0);
    }

    @Test
    void serverPackets() {
        pay();
        // Hotbar slots begin at window slot 36 in the player's inventory window, so held slot 3 is
        // window slot 39.
        int s = 3 + 36;
        assertEquals(Material.FILLED_MAP, setSlot(s).getType());
        assertEquals(Material.STONE, setSlot(s + 1).getType());
        PacketContainer p = pk(PacketType.Play.Server.WINDOW_ITEMS);
        // Forty-six stone items go out; the list keeps its size and only index 39 is replaced by
        // the map.
        p.getItemListModifier().write(0, Collections.nCopies(46, new ItemStack(Material.STONE)));
        ProtocolLibrary.getProtocolManager().sendServerPacket(steve, p);
        List<ItemStack> l = p.getItemListModifier().read(0);
        assertEquals(Material.FILLED_MAP, l.get(s).getType());
        assertEquals(Material.STONE, l.get(s + 1).getType());
        assertEquals(46, l.size());
    }

    @Test
    @Order(Integer.MAX_VALUE) // 换掉锁定管理器，须最后
    void persistence() {
        String key = steve.getUniqueId() + ".orderId";
        // The order number pay returns is the one saved under the player's UUID in
        // lock_states.yml.
        assertEquals(pay(), states().getString(key));
        Harness.core().getLockManager().release(steve);
        assertNull(states().getString(key));
        String order = pay();
        host.quit("Steve");
        steve = host.join("Steve");
        Output.clear();
        // After the rejoin the lock is absent for four ticks and in place on the fifth, when the
        // map is shown again.
        for (int i = 0; i < 4; i++) host.tick();
        assertFalse(locked());
        host.tick();
        assertTrue(locked());
        assertTrue(Harness.saw("[map] Steve"));
        // clear empties the in-memory locks but leaves the saved entry, so the MapLockManager
        // built below reads it back and reports the player locked.
        Harness.core().getLockManager().clear();
        assertEquals(order, states().getString(key));
        // The new manager reads the allowed list when it is built; with only /spawn listed,
        // "/spawn now" passes and "/yp cancel", allowed earlier, is now cancelled.
        Harness.config().set("commands.allowed-while-locked", Arrays.asList("/spawn"));
        MapLockManager m = new MapLockManager(Dorvitix.getInstance());
        assertTrue(m.isLocked(steve));
        assertFalse(cmd("/spawn now"));
        assertTrue(cmd("/yp cancel"));
        // Clears the extra manager so that it holds no lock after the test.
        m.clear();
    }
}
