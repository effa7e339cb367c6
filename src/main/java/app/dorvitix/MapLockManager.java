/*
 * Pins a player in place while a map item is shown to them, and keeps that map in one hotbar slot
 * until the lock is released or cancelled. giveMap records a LockState in the in-memory locks map
 * and in a YAML state file. Bukkit event handlers and ProtocolLib packet listeners then consult
 * that map to block movement, slot changes, inventory use, damage and most commands, and to
 * rewrite outgoing inventory packets so the slot keeps showing the map. Many actions, such as
 * interacting, dropping or clicking the inventory, end the lock through cancel, which calls
 * release to restore the position and, on 1.7 to 1.12 servers, the item the map replaced. Locks
 * survive restarts and rejoins through the state file: the constructor reloads them for players
 * already online, and onPlayerJoin does so for players who join later. On legacy servers the map
 * really occupies the inventory slot and the replaced item is backed up under originalItem; on
 * newer servers the map is placed only through packets.
 */
package app.dorvitix;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapView;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.yutay.dorvitix.Dorvitix;
import org.yutay.dorvitix.internal.DorviTixCore;

public final class MapLockManager implements RewardHandler, Listener {

    /**
     * One lock, with the order it belongs to, the map id, the hotbar slot that was held when the
     * map was given, the map item with its id applied, and the point the player is pinned to. The
     * location is cloned so that later changes to the caller's Location object cannot move the
     * lock point. mapItem is stored as given, and the packet code clones it before writing it into
     * a packet.
     */
    static final class LockState {
        final String orderId;
        final int mapId;
        final int slot;
        final ItemStack mapItem;
        final Location location;

        LockState(String orderId, int mapId, int slot, ItemStack mapItem, Location location) {
            this.orderId = orderId;
            this.mapId = mapId;
            this.slot = slot;
            this.mapItem = mapItem;
            this.location = location.clone();
        }
    }

    private final Dorvitix plugin;
    private final DorviTixCore core;
    private final ProtocolManager protocolManager;
    private final MessageManager messages;
    /**
     * The only record of who is locked: every handler and packet listener checks it first. It is
     * concurrent because packet listeners may read it off the main thread, which is also why they
     * hand inventory and teleport work back to the main thread with runTask.
     */
    private final Map<UUID, LockState> locks = new ConcurrentHashMap<>();
    private PacketAdapter receiveListener;
    private PacketAdapter sendListener;
    /**
     * Guards the registration of listeners and packet adapters; clear sets it back to false after
     * unregistering them.
     */
    private boolean listening = false;
    private final Set<String> allowedCommands;
    private final File stateFile;
    private final YamlConfiguration stateConfig;
    /**
     * Original items recovered from the state file by cleanupOrphanedStates, keyed by player UUID.
     * Each entry is removed when it is taken, either by the constructor's online-player loop or by
     * onPlayerJoin.
     */
    private final Map<UUID, ItemStack> pendingItems = new ConcurrentHashMap<>();
    /**
     * Cache for isLegacyVersion, shared by all instances. Null means not yet computed; volatile so
     * a value computed on one thread is seen by the others.
     */
    private static volatile Boolean legacyVersion = null;

    public MapLockManager(Dorvitix plugin) {
        this.plugin = plugin;
        this.core = DorviTixCore.getInstance();
        this.messages = core.getMessageManager();
        this.protocolManager = ProtocolLibrary.getProtocolManager();
        // Matching is a case-insensitive prefix test in onPlayerCommandPreprocess, so the default
        // "/yp cancel" also lets "/yp cancel now" through. An empty or missing config list falls
        // back to the two defaults.
        List<String> allowedList = plugin.getConfig().getStringList("commands.allowed-while-locked");
        if (allowedList.isEmpty()) {
            allowedList = Arrays.asList("/dorvitix cancel", "/yp cancel");
        }
        this.allowedCommands = new HashSet<>(allowedList);
        this.stateFile = new File(plugin.getDataFolder(), "lock_states.yml");
        this.stateConfig = YamlConfiguration.loadConfiguration(stateFile);
        // Must run before the online-player loop at the end of the constructor, because that loop
        // consumes the pendingItems this call fills in.
        cleanupOrphanedStates();
        if (!listening) {
            Bukkit.getPluginManager().registerEvents(this, this.plugin);
            // Hooked by class name because this event class is absent on older servers. The swap
            // is always cancelled, and if the held slot has drifted from the locked one, both the
            // server and the client are moved back and shown the map again.
            registerEventHook("org.bukkit.event.player.PlayerSwapHandItemsEvent", (player, event) -> {
                try {
                    event.getClass().getMethod("setCancelled", boolean.class).invoke(event, true);
                    LockState state = locks.get(player.getUniqueId());
                    if (state != null && player.getInventory().getHeldItemSlot() != state.slot) {
                        player.getInventory().setHeldItemSlot(state.slot);
                        sendSlotItem(player, state.slot, state.mapItem);
                        sendHeldItemSlot(player, state.slot);
                    }
                } catch (Exception ignored) {
                }
            });
            // Also hooked by name. registerEventHook only calls the callback for locked players,
            // so projectile launches are cancelled just for them.
            registerEventHook("org.bukkit.event.player.PlayerLaunchProjectileEvent", (player, event) -> {
                try {
                    event.getClass().getMethod("setCancelled", boolean.class).invoke(event, true);
                } catch (Exception ignored) {
                }
            });
            // Client packets inspected for locked players: movement, slot change, inventory
            // clicks, digging, arm swings, entity actions and client commands. The item-use packet
            // is added below according to version.
            List<PacketType> receiveTypes = new ArrayList<>(Arrays.asList(PacketType.Play.Client.POSITION, PacketType.Play.Client.POSITION_LOOK, PacketType.Play.Client.HELD_ITEM_SLOT, PacketType.Play.Client.WINDOW_CLICK, PacketType.Play.Client.WINDOW_CLICK, PacketType.Play.Client.BLOCK_DIG, PacketType.Play.Client.ARM_ANIMATION, PacketType.Play.Client.ENTITY_ACTION, PacketType.Play.Client.CLIENT_COMMAND));
            String ver = Bukkit.getBukkitVersion();
            // Up to 1.8 the client reports using the held item with BLOCK_PLACE, and later
            // versions use USE_ITEM, so only the type that exists on this server is registered.
            boolean is18 = ver.startsWith("1.8") || ver.startsWith("1.7");
            if (is18) {
                receiveTypes.add(PacketType.Play.Client.BLOCK_PLACE);
            } else {
                receiveTypes.add(PacketType.Play.Client.USE_ITEM);
            }
            PacketType[] receiveTypesArray = receiveTypes.toArray(new PacketType[0]);
            // Runs at HIGHEST priority and returns at once for players without a lock, so their
            // traffic is untouched.
            this.receiveListener = new PacketAdapter(this.plugin, ListenerPriority.HIGHEST, receiveTypesArray) {
                @Override
                public void onPacketReceiving(PacketEvent event) {
                    Player player = event.getPlayer();
                    LockState state = locks.get(player.getUniqueId());
                    if (state == null) {
                        return;
                    }
                    PacketType type = event.getPacketType();
                    // Position packets from a locked player are always dropped, so the server
                    // never moves them. The client is snapped back only when it reports a point
                    // more than 0.5 blocks from the lock point (squared distance above 0.25). For
                    // example, an offset of 0.4 on x alone gives 0.16 and no snap, while 0.6 gives
                    // 0.36 and a snap.
                    if (type == PacketType.Play.Client.POSITION || type == PacketType.Play.Client.POSITION_LOOK) {
                        event.setCancelled(true);
                        PacketContainer packet = event.getPacket();
                        double x = packet.getDoubles().read(0);
                        double y = packet.getDoubles().read(1);
                        double z = packet.getDoubles().read(2);
                        Location lockLocation = state.location;
                        double distanceSquared = (x - lockLocation.getX()) * (x - lockLocation.getX()) + (y - lockLocation.getY()) * (y - lockLocation.getY()) + (z - lockLocation.getZ()) * (z - lockLocation.getZ());
                        if (distanceSquared > 0.25) {
                            // The current view is kept so the snap does not turn the player. For
                            // POSITION_LOOK, the yaw and pitch the client just sent are used
                            // instead.
                            float yaw = player.getLocation().getYaw();
                            float pitch = player.getLocation().getPitch();
                            if (type == PacketType.Play.Client.POSITION_LOOK) {
                                yaw = packet.getFloat().read(0);
                                pitch = packet.getFloat().read(1);
                            }
                            final float finalYaw = yaw;
                            final float finalPitch = pitch;
                            // Sent from the main thread on the next tick. The lock may have been
                            // released in between, so online status and the lock are checked again
                            // before anything is sent.
                            Bukkit.getScheduler().runTask(MapLockManager.this.plugin, () -> {
                                if (!player.isOnline() || !locks.containsKey(player.getUniqueId())) {
                                    return;
                                }
                                try {
                                    PacketContainer teleportPacket = protocolManager.createPacket(PacketType.Play.Server.POSITION);
                                    teleportPacket.getDoubles().write(0, lockLocation.getX());
                                    teleportPacket.getDoubles().write(1, lockLocation.getY());
                                    teleportPacket.getDoubles().write(2, lockLocation.getZ());
                                    teleportPacket.getFloat().write(0, finalYaw);
                                    teleportPacket.getFloat().write(1, finalPitch);
                                    teleportPacket.getIntegers().write(0, 0);
                                    protocolManager.sendServerPacket(player, teleportPacket);
                                } catch (Exception e) {
                                    // The lock is lifted for this teleport alone, since
                                    // onPlayerTeleport cancels every teleport while it is held.
                                    LockState held = locks.remove(player.getUniqueId());
                                    player.teleport(lockLocation);
                                    locks.put(player.getUniqueId(), held);
                                }
                            });
                        }
                        return;
                    }
                    // The client has already switched slots on its side, so cancelling is not
                    // enough. The server slot is reset, and the client is told both the locked
                    // slot and the map item in it.
                    if (type == PacketType.Play.Client.HELD_ITEM_SLOT) {
                        event.setCancelled(true);
                        player.getInventory().setHeldItemSlot(state.slot);
                        MapLockManager.this.sendHeldItemSlot(player, state.slot);
                        MapLockManager.this.sendSlotItem(player, state.slot, state.mapItem);
                        return;
                    }
                    // Any digging packet ends the lock. The release is deferred to the main thread
                    // because it changes the inventory and teleports the player.
                    if (type == PacketType.Play.Client.BLOCK_DIG) {
                        event.setCancelled(true);
                        Bukkit.getScheduler().runTask(MapLockManager.this.plugin, () -> {
                            if (player.isOnline()) {
                                MapLockManager.this.cancel(player);
                            }
                        });
                        return;
                    }
                    // Window 0 is the player's own inventory. A click there ends the lock on the
                    // next tick, and clicks in any window are always dropped.
                    if (type == PacketType.Play.Client.WINDOW_CLICK) {
                        int window = event.getPacket().getIntegers().read(0);
                        if (window == 0) {
                            Bukkit.getScheduler().runTask(MapLockManager.this.plugin, () -> {
                                if (player.isOnline() && locks.containsKey(player.getUniqueId())) {
                                    MapLockManager.this.cancel(player);
                                }
                            });
                        }
                        event.setCancelled(true);
                        return;
                    }
                    // Only an open-inventory request ends the lock, and this packet is never
                    // cancelled, so other client commands pass through. The enum is read where the
                    // protocol has one; otherwise it falls back to an integer action, where 1 is
                    // taken as open inventory.
                    if (type == PacketType.Play.Client.CLIENT_COMMAND) {
                        boolean isOpenInventory = false;
                        try {
                            Object enumObj = event.getPacket().getClientCommands().read(0);
                            if (enumObj != null) {
                                isOpenInventory = enumObj.toString().contains("OPEN_INVENTORY");
                            }
                        } catch (Exception e1) {
                            try {
                                int action = event.getPacket().getIntegers().read(0);
                                isOpenInventory = action == 1;
                            } catch (Exception ignored) {
                            }
                        }
                        if (isOpenInventory) {
                            Bukkit.getScheduler().runTask(MapLockManager.this.plugin, () -> {
                                if (player.isOnline() && locks.containsKey(player.getUniqueId())) {
                                    MapLockManager.this.cancel(player);
                                }
                            });
                        }
                        return;
                    }
                    // Every remaining type, including arm swings, entity actions and item use, is
                    // dropped with a warning. The warning is throttled by a timestamp in player
                    // metadata that is refreshed on every blocked packet. A swing at 0 s warns, a
                    // swing at 2 s is 2000 ms later and stays silent, and a swing at 9 s is 7000
                    // ms after the last one and warns again.
                    event.setCancelled(true);
                    // Only this plugin's metadata value is read; a player with none yet gets 0, so
                    // the first blocked packet always warns.
                    long lastWarn = (Long) player.getMetadata("dorvitix_last_warn").stream()
                            .filter(v -> v.getOwningPlugin() == plugin)
                            .findFirst()
                            .map(MetadataValue::value)
                            .orElse(0L);
                    long now = System.currentTimeMillis();
                    player.setMetadata("dorvitix_last_warn", new FixedMetadataValue(plugin, now));
                    if (now - lastWarn > 5000) {
                        messages.sendMessage(player, "map-locked-warning", "command", "/dorvitix cancel");
                    }
                }
            };
            this.protocolManager.addPacketListener(this.receiveListener);
            // Rewrites outgoing inventory packets for window 0, so the locked slot always shows
            // the map even when the server-side slot holds something else. On newer servers the
            // map never enters the real inventory, so these rewrites are what keep it visible.
            this.sendListener = new PacketAdapter(this.plugin, ListenerPriority.HIGHEST, PacketType.Play.Server.SET_SLOT, PacketType.Play.Server.WINDOW_ITEMS) {

                @Override
                public void onPacketSending(PacketEvent event) {
                    Player player = event.getPlayer();
                    if (player == null) {
                        return;
                    }
                    LockState state = locks.get(player.getUniqueId());
                    if (state == null) {
                        return;
                    }
                    PacketContainer packet = event.getPacket();
                    PacketType type = event.getPacketType();
                    try {
                        int windowId = packet.getIntegers().read(0);
                        if (windowId != 0) {
                            return;
                        }
                        // Hotbar slots 0-8 are container slots 36-44 in the player inventory window
                        int correctInvSlot = state.slot >= 0 && state.slot <= 8 ? state.slot + 36 : state.slot;
                        if (type == PacketType.Play.Server.SET_SLOT) {
                            // readSlot picks the slot field according to how many integer fields
                            // this protocol's SET_SLOT packet has.
                            int slot = MapLockManager.readSlot(packet);
                            if (slot == correctInvSlot) {
                                packet.getItemModifier().write(0, state.mapItem.clone());
                            }
                        } else if (type == PacketType.Play.Server.WINDOW_ITEMS) {
                            try {
                                List<ItemStack> items = packet.getItemListModifier().read(0);
                                // A list too short to hold the slot is left unchanged. Otherwise a
                                // copy is edited and written back, leaving the list the packet
                                // returned as it was.
                                if (items != null && correctInvSlot < items.size()) {
                                    List<ItemStack> newItems = new ArrayList<>(items);
                                    newItems.set(correctInvSlot, state.mapItem.clone());
                                    packet.getItemListModifier().write(0, newItems);
                                }
                            } catch (Throwable ignored) {
                                Bukkit.getScheduler().runTask(MapLockManager.this.plugin, () -> {
                                    if (player.isOnline() && locks.containsKey(player.getUniqueId())) {
                                        MapLockManager.this.sendSlotItem(player, state.slot, state.mapItem);
                                    }
                                });
                            }
                        }
                    } catch (Throwable throwable) {
                    }
                }
            };
            this.protocolManager.addPacketListener(this.sendListener);
            this.listening = true;
        }
        // Restores persisted locks for players who are online when the manager is built. Players
        // without a loadable state are skipped, and any pending item they have stays in
        // pendingItems.
        boolean isLegacy = isLegacyVersion();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            LockState state = loadState(uuid);
            if (state == null) {
                continue;
            }
            // Taken out of pendingItems whichever branch runs next.
            ItemStack pendingItem = pendingItems.remove(uuid);
            // On legacy servers the map must physically sit in the slot. The item to back up is
            // the pending item from the file if there is one; otherwise it is whatever non-air,
            // non-map item is in the slot now. The backup is saved before the map overwrites the
            // slot.
            if (isLegacy) {
                PlayerInventory inv = player.getInventory();
                ItemStack currentItem = inv.getItem(state.slot);
                ItemStack originalItem = null;
                if (pendingItem != null) {
                    originalItem = pendingItem;
                } else if (currentItem != null && currentItem.getType() != state.mapItem.getType() && currentItem.getType() != Material.AIR) {
                    originalItem = currentItem.clone();
                }
                if (originalItem != null) {
                    try {
                        stateConfig.set(uuid.toString() + ".originalItem", encodeItem(originalItem));
                        stateConfig.save(stateFile);
                    } catch (Exception ignored) {
                    }
                }
                inv.setItem(state.slot, state.mapItem);
                inv.setHeldItemSlot(state.slot);
                locks.put(uuid, state);
                player.updateInventory();
                sendMapWithRetries(player, state.mapId);
                continue;
            }
            // On newer servers the pending item is returned directly. If the slot still holds an
            // item of the map's type, the pending item is put back there; otherwise it goes to the
            // first empty slot or is dropped at the player's feet.
            if (pendingItem != null) {
                PlayerInventory inv = player.getInventory();
                ItemStack current = inv.getItem(state.slot);
                if (current == null || current.getType() != state.mapItem.getType()) {
                    restoreLegacyItem(player, pendingItem);
                } else {
                    inv.setItem(state.slot, pendingItem);
                }
            }
            applyState(player, state);
        }
    }

    /**
     * Locks the player on whichever hotbar slot they hold right now, at their current position,
     * and always returns true.
     */
    @Override
    public boolean giveMap(Player player, String orderId, ItemStack mapItem, int mapId) {
        int slot = player.getInventory().getHeldItemSlot();
        // On legacy servers this writes the map id into the item's durability; on newer servers
        // the item is only cloned.
        ItemStack finalMapItem = withMapId(mapItem, mapId);
        LockState state = new LockState(orderId, mapId, slot, finalMapItem, player.getLocation().clone());
        locks.put(player.getUniqueId(), state);
        // The originalItem backup is set before saveState, so the single save inside saveState
        // writes it together with the lock. A failed backup is logged and the map still replaces
        // the item.
        if (isLegacyVersion()) {
            ItemStack itemInHand = player.getInventory().getItem(slot);
            if (itemInHand != null && itemInHand.getType() != Material.AIR) {
                try {
                    stateConfig.set(player.getUniqueId().toString() + ".originalItem", encodeItem(itemInHand));
                } catch (Exception e) {
                    plugin.getLogger().warning(messages.getMessage("log-failed-backup-original-item", "error", e.getMessage()));
                }
            }
            player.getInventory().setItem(slot, finalMapItem);
            saveState(player.getUniqueId(), state);
            player.updateInventory();
            sendMapWithRetries(player, mapId);
        } else {
            // On newer servers the real inventory is left alone. The map reaches the client
            // through sendSlotItem, and because the lock is already stored, the send listener also
            // rewrites the inventory packets that updateInventory triggers.
            saveState(player.getUniqueId(), state);
            sendSlotItem(player, slot, finalMapItem);
            player.updateInventory();
            sendMapWithRetries(player, mapId);
        }
        messages.sendMessage(player, "map-locked-hint", "command", "/dorvitix cancel");
        return true;
    }

    @Override
    public boolean release(Player player) {
        // Returns false when the player had no lock, so callers can tell whether anything was
        // released.
        LockState state = locks.remove(player.getUniqueId());
        if (state == null) {
            return false;
        }
        // On legacy servers, if the slot still holds an item of the map's type, the backup
        // replaces it; when there was no backup, the slot is set to null. If the map is gone from
        // the slot, the backup goes to the first empty slot or is dropped. A backup string that
        // fails to decode counts as no backup.
        if (isLegacyVersion()) {
            String uuid = player.getUniqueId().toString();
            String originalItemBase64 = stateConfig.getString(uuid + ".originalItem");
            ItemStack originalItem = (originalItemBase64 != null && !originalItemBase64.isEmpty()) ? MapLockManager.decodeItem(originalItemBase64) : null;
            PlayerInventory inv = player.getInventory();
            ItemStack currentItem = inv.getItem(state.slot);
            boolean isStillMap = currentItem != null && currentItem.getType() == state.mapItem.getType();
            if (isStillMap) {
                inv.setItem(state.slot, originalItem);
            } else if (originalItem != null) {
                int empty = inv.firstEmpty();
                if (empty != -1) {
                    inv.setItem(empty, originalItem);
                } else {
                    player.getWorld().dropItemNaturally(player.getLocation(), originalItem);
                }
            }
        }
        // Deletes the whole file entry, including any originalItem backup.
        removeState(player.getUniqueId());
        player.updateInventory();
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        // The lock was removed at the start of this method, so onPlayerTeleport lets this teleport
        // back to the lock point through.
        player.teleport(state.location);
        return true;
    }

    @Override
    public void releaseOrder(String orderId) {
        // Online players are released normally. Offline entries are removed from memory and from
        // the file afterwards, not while iterating. On legacy servers an offline player's entry
        // stays in the file: the map still fills their slot and the entry holds the backup of the
        // item it replaced, so the lock comes back on the next join and its release returns it.
        List<UUID> offline = new ArrayList<>();
        for (Map.Entry<UUID, LockState> entry : locks.entrySet()) {
            if (entry.getValue().orderId.equals(orderId)) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null && player.isOnline()) {
                    this.release(player);
                } else {
                    offline.add(entry.getKey());
                }
            }
        }
        for (UUID uuid : offline) {
            locks.remove(uuid);
            if (!isLegacyVersion()) {
                removeState(uuid);
            }
        }
        // Covers file entries for the order that have no in-memory lock, such as players who have
        // not joined since startup. The condition also makes this a no-op on legacy servers, and
        // keys that are not UUIDs are skipped.
        for (String key : new ArrayList<>(stateConfig.getKeys(false))) {
            if (!isLegacyVersion() && orderId.equals(stateConfig.getString(key + ".orderId"))) {
                try {
                    removeState(UUID.fromString(key));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    @Override
    public boolean isLocked(Player player) {
        return locks.containsKey(player.getUniqueId());
    }

    @Override
    public void clear() {
        Set<UUID> affectedPlayers = new HashSet<>(locks.keySet());
        locks.clear();
        if (receiveListener != null) {
            this.protocolManager.removePacketListener(receiveListener);
            receiveListener = null;
        }
        if (sendListener != null) {
            this.protocolManager.removePacketListener(sendListener);
            sendListener = null;
        }
        for (UUID uuid : affectedPlayers) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                try {
                    player.updateInventory();
                    player.removePotionEffect(PotionEffectType.BLINDNESS);
                } catch (Exception ignored) {
                }
            }
        }
        // Also removes the hooks added through registerEventHook, since they were registered with
        // this same listener.
        HandlerList.unregisterAll(this);
        listening = false;
    }

    /**
     * Tells the client which hotbar slot is selected. If the packet cannot be built or sent, only
     * the server-side slot is set.
     */
    private void sendHeldItemSlot(Player player, int slot) {
        try {
            PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.HELD_ITEM_SLOT);
            packet.getIntegers().write(0, slot);
            this.protocolManager.sendServerPacket(player, packet);
        } catch (Exception e) {
            player.getInventory().setHeldItemSlot(slot);
        }
    }

    /**
     * Writes into window 0 and maps hotbar slots 0-8 to container slots 36-44, so slot 2 becomes
     * 38. Protocols whose SET_SLOT has three integer fields carry the slot in the third one; older
     * ones carry it in the second. Any failure falls back to a full inventory resend.
     */
    private void sendSlotItem(Player player, int slot, ItemStack item) {
        try {
            PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.SET_SLOT);
            packet.getIntegers().write(0, 0);
            int packetSlot = slot;
            if (slot >= 0 && slot <= 8) {
                packetSlot = slot + 36;
            }
            if (packet.getIntegers().size() >= 3) {
                packet.getIntegers().write(2, packetSlot);
            } else {
                packet.getIntegers().write(1, packetSlot);
            }
            packet.getItemModifier().write(0, item);
            this.protocolManager.sendServerPacket(player, packet);
        } catch (Exception e) {
            player.updateInventory();
        }
    }

    /**
     * Mirrors the field layout rule in sendSlotItem. If the field count cannot be read, it assumes
     * two fields and reads index 1.
     */
    private static int readSlot(PacketContainer packet) {
        int size = 2;
        try {
            size = packet.getIntegers().size();
        } catch (Exception ignored) {
        }
        return size >= 3 ? packet.getIntegers().read(2) : packet.getIntegers().read(1);
    }

    /**
     * Only for online players. The lock is stored first, so the send listener rewrites the
     * inventory packets that follow. The slot is then pinned on both the server and the client,
     * and the map item and its data are pushed.
     */
    private void applyState(Player player, LockState state) {
        if (player.isOnline()) {
            locks.put(player.getUniqueId(), state);
            player.getInventory().setHeldItemSlot(state.slot);
            sendHeldItemSlot(player, state.slot);
            sendSlotItem(player, state.slot, state.mapItem);
            player.updateInventory();
            sendMapWithRetries(player, state.mapId);
        }
    }

    /**
     * Sends the map data now and again after 5 and 20 ticks. Each retry is skipped if the player
     * has left or the lock has been released, and the tag only marks which attempt a log line came
     * from.
     */
    private void sendMapWithRetries(Player player, int mapId) {
        sendMap(player, mapId, "initial");
        Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            if (!player.isOnline() || !locks.containsKey(player.getUniqueId())) {
                return;
            }
            sendMap(player, mapId, "retry-5t");
        }, 5L);
        Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            if (!player.isOnline() || !locks.containsKey(player.getUniqueId())) {
                return;
            }
            sendMap(player, mapId, "retry-20t");
        }, 20L);
    }

    /**
     * Bukkit.getMap takes an int on newer APIs and a short on older ones, so both signatures are
     * tried by reflection. Every failure is logged and none propagates, and a null MapView only
     * produces a warning.
     */
    private void sendMap(Player player, int mapId, String tag) {
        try {
            MapView mapView = null;
            try {
                mapView = (MapView) Bukkit.class.getMethod("getMap", int.class).invoke(null, mapId);
            } catch (NoSuchMethodException e) {
                try {
                    mapView = (MapView) Bukkit.class.getMethod("getMap", short.class).invoke(null, (short) mapId);
                } catch (NoSuchMethodException e2) {
                    plugin.getLogger().warning(messages.getMessage("log-bukkit-getmap-not-found"));
                    return;
                }
            }
            if (mapView != null) {
                player.sendMap(mapView);
            } else {
                plugin.getLogger().warning(messages.getMessage("log-mapview-not-found", "id", String.valueOf(mapId), "tag", tag));
            }
        } catch (Throwable t) {
            plugin.getLogger().warning(messages.getMessage("log-send-map-data-failed", "id", String.valueOf(mapId), "tag", tag, "error", t.getMessage()));
        }
    }

    // Versions 1.7 to 1.12 keep the map id in the item durability
    private static boolean isLegacyVersion() {
        // Computed once from the Bukkit version string. Each minor version is checked with a
        // trailing dot and a trailing hyphen, so "1.12.2-R0.1-SNAPSHOT" and "1.12-R0.1-SNAPSHOT"
        // match while "1.13.2-R0.1-SNAPSHOT" does not.
        Boolean cached = legacyVersion;
        if (cached != null) {
            return cached;
        }
        String ver = Bukkit.getBukkitVersion();
        boolean legacy = ver.startsWith("1.7.") || ver.startsWith("1.7-") || ver.startsWith("1.8.") || ver.startsWith("1.8-") || ver.startsWith("1.9.") || ver.startsWith("1.9-") || ver.startsWith("1.10.") || ver.startsWith("1.10-") || ver.startsWith("1.11.") || ver.startsWith("1.11-") || ver.startsWith("1.12.") || ver.startsWith("1.12-");
        legacyVersion = legacy;
        return legacy;
    }

    /**
     * Returns null for null and otherwise always a clone, so the caller's item is never changed.
     * On legacy servers an id outside 0 to Short.MAX_VALUE is logged, and it is still narrowed to
     * a short and applied.
     */
    private ItemStack withMapId(ItemStack item, int mapId) {
        if (item == null) {
            return null;
        }
        ItemStack result = item.clone();
        if (isLegacyVersion()) {
            if (mapId < 0 || mapId > Short.MAX_VALUE) {
                plugin.getLogger().warning(messages.getMessage("log-mapid-out-of-range", "mapId", String.valueOf(mapId)));
            }
            result.setDurability((short) mapId);
        }
        return result;
    }

    /**
     * Gives an item back without overwriting anything: the first empty slot if there is one,
     * otherwise dropped at the player's feet. A resend and a log line follow.
     */
    private void restoreLegacyItem(Player player, ItemStack item) {
        PlayerInventory inv = player.getInventory();
        int empty = inv.firstEmpty();
        if (empty != -1) {
            inv.setItem(empty, item);
        } else {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
        player.updateInventory();
        plugin.getLogger().info(messages.getMessage("log-restored-legacy-item", "player", player.getName()));
    }

    /**
     * Writes one section per player UUID and saves the whole file on each call. The originalItem
     * key is not touched, so a backup set earlier in the same config survives. A failure, for
     * example a location without a world, is only logged, and the in-memory lock stays.
     */
    private void saveState(UUID uuid, LockState state) {
        try {
            String key = uuid.toString();
            stateConfig.set(key + ".orderId", state.orderId);
            stateConfig.set(key + ".mapId", state.mapId);
            stateConfig.set(key + ".slot", state.slot);
            stateConfig.set(key + ".mapItem", encodeItem(state.mapItem));
            Location loc = state.location;
            stateConfig.set(key + ".world", loc.getWorld().getName());
            stateConfig.set(key + ".x", loc.getX());
            stateConfig.set(key + ".y", loc.getY());
            stateConfig.set(key + ".z", loc.getZ());
            stateConfig.set(key + ".yaw", (double) loc.getYaw());
            stateConfig.set(key + ".pitch", (double) loc.getPitch());
            stateConfig.save(stateFile);
        } catch (Exception e) {
            plugin.getLogger().warning(messages.getMessage("log-lock-state-save-failed", "error", e.getMessage()));
        }
    }

    /**
     * Setting the UUID key to null removes the whole section, including any originalItem backup.
     */
    private void removeState(UUID uuid) {
        stateConfig.set(uuid.toString(), null);
        try {
            stateConfig.save(stateFile);
        } catch (Exception e) {
            plugin.getLogger().warning(messages.getMessage("log-lock-state-save-failed", "error", e.getMessage()));
        }
    }

    /**
     * Returns null, meaning no lock, when the player has no entry, the saved world is not loaded,
     * the map item cannot be decoded or reading fails. Missing numbers read as 0, and the map id
     * is applied to the item again so legacy durability matches mapId.
     */
    private LockState loadState(UUID uuid) {
        String key = uuid.toString();
        if (!stateConfig.contains(key)) {
            return null;
        }
        try {
            String orderId = stateConfig.getString(key + ".orderId");
            int mapId = stateConfig.getInt(key + ".mapId");
            int slot = stateConfig.getInt(key + ".slot");
            ItemStack mapItem = decodeItem(stateConfig.getString(key + ".mapItem"));
            String worldName = stateConfig.getString(key + ".world");
            double x = stateConfig.getDouble(key + ".x");
            double y = stateConfig.getDouble(key + ".y");
            double z = stateConfig.getDouble(key + ".z");
            float yaw = (float) stateConfig.getDouble(key + ".yaw");
            float pitch = (float) stateConfig.getDouble(key + ".pitch");
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                return null;
            }
            if (mapItem == null) {
                return null;
            }
            mapItem = withMapId(mapItem, mapId);
            Location loc = new Location(world, x, y, z, yaw, pitch);
            return new LockState(orderId, mapId, slot, mapItem, loc);
        } catch (Exception e) {
            plugin.getLogger().warning(messages.getMessage("log-lock-state-load-failed", "error", e.getMessage()));
            return null;
        }
    }

    /**
     * Moves every originalItem backup out of the file into pendingItems and clears it from the
     * file, saving once at the end if anything changed. A backup that decodes to null or air is
     * cleared without being kept. The legacy paths in the constructor and onPlayerJoin write the
     * backup back when the player's lock is restored.
     */
    private void cleanupOrphanedStates() {
        boolean changed = false;
        for (String key : stateConfig.getKeys(false)) {
            String originalItem = stateConfig.getString(key + ".originalItem");
            if (originalItem == null || originalItem.isEmpty()) {
                continue;
            }
            ItemStack item = decodeItem(originalItem);
            if (item != null && item.getType() != Material.AIR) {
                try {
                    pendingItems.put(UUID.fromString(key), item);
                } catch (IllegalArgumentException ignored) {
                }
            }
            stateConfig.set(key + ".originalItem", null);
            changed = true;
        }
        if (changed) {
            try {
                stateConfig.save(stateFile);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Serializes with Bukkit's object stream and Base64-encodes the bytes. A null item gives an
     * empty string, which decodeItem and the readers treat as no item.
     */
    private static String encodeItem(ItemStack item) throws IOException {
        if (item == null) {
            return "";
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream bos = new BukkitObjectOutputStream(os)) {
            bos.writeObject(item);
        }
        return Base64.getEncoder().encodeToString(os.toByteArray());
    }

    /**
     * Returns null for a null or empty string and for any decoding or deserialization failure; it
     * never throws.
     */
    private static ItemStack decodeItem(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(base64);
            try (BukkitObjectInputStream bis = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
                return (ItemStack) bis.readObject();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Callback for events hooked by name. It gets the event as Object because its class may not
     * exist at compile time; anything it throws is swallowed by the executor.
     */
    interface EventCallback {
        void invoke(Player player, Object event) throws Exception;
    }

    // Registers a handler for an event class that may not exist on this server version
    private void registerEventHook(String eventClassName, EventCallback callback) {
        // If the class is missing on this server, or any reflective step fails, nothing is
        // registered and no error is reported.
        try {
            final Class<?> eventClass = Class.forName(eventClassName);
            Method registerMethod = Bukkit.getPluginManager().getClass().getMethod("registerEvent", Class.class, Listener.class, EventPriority.class, EventExecutor.class, Plugin.class);
            // Skips events that are not instances of the hooked class. The player is read through
            // a reflective getPlayer, and the callback runs only for locked players.
            EventExecutor executor = (listener, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    Player player = (Player) event.getClass().getMethod("getPlayer").invoke(event);
                    if (locks.containsKey(player.getUniqueId())) {
                        callback.invoke(player, event);
                    }
                } catch (Exception ignored) {
                }
            };
            registerMethod.invoke(Bukkit.getPluginManager(), eventClass, this, EventPriority.HIGHEST, executor, this.plugin);
        } catch (Exception ignored) {
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removes the lock from memory only. The file entry stays, so onPlayerJoin restores the
        // lock when the player returns.
        locks.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        final UUID uuid = player.getUniqueId();
        // The saved lock and the pending item are both read at join time, and the pending item is
        // removed from pendingItems here whatever happens next.
        final LockState state = loadState(uuid);
        final ItemStack pendingItem = pendingItems.remove(uuid);
        // This branch covers newer servers and players with no saved lock. A pending item is
        // returned 3 ticks after the join, into the locked slot if that slot still holds the map's
        // type, and otherwise to an empty slot or dropped. A saved lock is then applied 5 ticks
        // after the join, so the player is not locked until that task runs.
        if ((!isLegacyVersion() || state == null)) {
            if (pendingItem != null) {
                Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    if (state != null) {
                        PlayerInventory inv = player.getInventory();
                        ItemStack current = inv.getItem(state.slot);
                        if (current == null || current.getType() != state.mapItem.getType()) {
                            restoreLegacyItem(player, pendingItem);
                            return;
                        }
                        inv.setItem(state.slot, pendingItem);
                        player.updateInventory();
                    } else {
                        restoreLegacyItem(player, pendingItem);
                    }
                }, 3L);
            }
            if (state == null) {
                player.removePotionEffect(PotionEffectType.BLINDNESS);
                return;
            }
            Bukkit.getScheduler().runTaskLater(this.plugin, () -> applyState(player, state), 5L);
            return;
        }
        // On legacy servers with a saved lock, the pending item is written back as originalItem,
        // because cleanupOrphanedStates removed it from the file and release reads the backup only
        // from there.
        if (pendingItem != null) {
            try {
                stateConfig.set(uuid.toString() + ".originalItem", encodeItem(pendingItem));
                stateConfig.save(stateFile);
            } catch (Exception ignored) {
            }
        }
        // Runs 5 ticks after the join. If there was no pending item, a non-air item in the slot
        // that is not of the map's type is backed up before the map overwrites it. The lock is
        // stored only at the end, so the player is free until then.
        Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            PlayerInventory inv = player.getInventory();
            ItemStack current = inv.getItem(state.slot);
            if (pendingItem == null && current != null && current.getType() != state.mapItem.getType() && current.getType() != Material.AIR) {
                try {
                    stateConfig.set(uuid.toString() + ".originalItem", encodeItem(current.clone()));
                    stateConfig.save(stateFile);
                } catch (Exception ignored) {
                }
            }
            inv.setItem(state.slot, state.mapItem);
            inv.setHeldItemSlot(state.slot);
            locks.put(uuid, state);
            player.updateInventory();
            sendMapWithRetries(player, state.mapId);
        }, 5L);
    }

    /**
     * Only changes of position are cancelled, so a locked player can still look around. A move
     * with the same x, y and z but a new yaw passes.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerMove(PlayerMoveEvent event) {
        LockState state = locks.get(event.getPlayer().getUniqueId());
        if (state == null) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (locks.containsKey(event.getPlayer().getUniqueId())) {
            // All teleports are blocked while locked; release drops the lock before its own
            // teleport.
            event.setCancelled(true);
        }
    }

    /**
     * Any block or air interaction by a locked player is cancelled and ends the lock immediately.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!locks.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        this.cancel(player);
    }

    /**
     * Cancelling keeps the server slot, and the client is told to reselect the locked slot,
     * because it has already moved on its side.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        LockState state = locks.get(player.getUniqueId());
        if (state == null) {
            return;
        }
        event.setCancelled(true);
        sendHeldItemSlot(player, state.slot);
    }

    /**
     * The click is cancelled at once, and the lock ends on the next tick if the player is still
     * online and still locked.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        if (!locks.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            if (player.isOnline() && locks.containsKey(player.getUniqueId())) {
                this.cancel(player);
            }
        });
    }

    /**
     * Drags are only cancelled; unlike clicks, they do not end the lock.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (locks.containsKey(event.getWhoClicked().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * The drop is cancelled and the dropped entity removed before the lock ends.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        LockState state = locks.get(player.getUniqueId());
        if (state == null) {
            return;
        }
        event.setCancelled(true);
        event.getItemDrop().remove();
        this.cancel(player);
    }

    /**
     * The inventory is closed before the lock ends, so a locked player never keeps a container
     * open.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getPlayer();
        if (!locks.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        player.closeInventory();
        this.cancel(player);
    }

    /**
     * Pickups, bed entry and fishing are only cancelled; they do not end the lock.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerPickupItem(PlayerPickupItemEvent event) {
        if (locks.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerBedEnter(PlayerBedEnterEvent event) {
        if (locks.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Commands that start with an allowed entry, ignoring case, run normally. Every other command
     * is cancelled with the same warning the packet listener sends.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!locks.containsKey(player.getUniqueId())) {
            return;
        }
        String msg = event.getMessage().toLowerCase();
        for (String allowed : this.allowedCommands) {
            if (msg.startsWith(allowed.toLowerCase())) {
                return;
            }
        }
        event.setCancelled(true);
        messages.sendMessage(player, "map-locked-warning", "command", "/dorvitix cancel");
    }

    /**
     * A locked player can neither deal damage (this handler) nor take it (the next one), and their
     * food level stays fixed.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        if (locks.containsKey(event.getDamager().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        if (locks.containsKey(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        if (locks.containsKey(event.getEntity().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Interacting with an entity ends the lock, the same as interacting with a block.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        if (!locks.containsKey(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        this.cancel(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerFish(PlayerFishEvent event) {
        if (locks.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Messages and the sound play only when release actually removed a lock. When an event and a
     * packet both trigger cancel for the same action, the second call finds no lock, returns false
     * and stays silent.
     */
    private void cancel(Player player) {
        if (this.release(player)) {
            messages.sendMessage(player, "map-cancelled");
            SoundUtils.playSound(player, "NOTE_BASS", 0.5f);
        }
    }
}
