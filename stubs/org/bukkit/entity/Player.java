// 替身：代替 Bukkit API 的 Player，仅供构建与测试。
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffectType;
import standin.Output;

/** 玩家：所见的每行经 Output 打印。 */
public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private volatile Location location;
    private volatile boolean op;
    private volatile MapCanvas shownMap;

    public Player(Server server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location.clone();
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    /** 是否在线。 */
    public boolean isOnline() { return server.getPlayer(id) == this; }

    /** 背包。 */
    public PlayerInventory getInventory() { return inventory; }

    /** 同步背包（无输出）。 */
    public void updateInventory() {
    }

    /** 位置副本。 */
    public Location getLocation() { return location.clone(); }

    /** 替身专用：直接设位置。 */
    public void setLocation(Location location) { this.location = location.clone(); }

    /** 世界。 */
    public World getWorld() { return location.getWorld(); }

    /** 传送：PlayerTeleportEvent 未取消才移动。 */
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        location = to.clone();
        Output.line("[teleport] " + name + " " + to.getX() + "," + to.getY() + "," + to.getZ());
        return true;
    }

    /** 播放声音。 */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        Output.line("[sound] " + name + " " + sound + " " + volume + " " + pitch);
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            Output.line("[" + name + "] " + ChatColor.stripColor(line));
        }
    }

    /** op 全有；否则显式设置优先；否则看 plugin.yml 的 default: true。 */
    @Override
    public boolean hasPermission(String perm) {
        Boolean explicit = permissions.get(perm);
        // Op here overrides everything, even an explicit false; in Bukkit an explicitly set value
        // wins, and op only grants permissions whose default allows ops.
        return op || (explicit != null ? explicit : server.isPermissionDefault(perm));
    }

    /** 替身专用：显式授予或收回权限。 */
    public void setPermission(String perm, boolean value) { permissions.put(perm, value); }

    /** 是否 op。 */
    public boolean isOp() { return op; }

    /** 设 op。 */
    public void setOp(boolean value) { op = value; }

    /** 某键的元数据。 */
    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> list = metadata.get(key);
        return list == null ? new ArrayList<MetadataValue>() : new ArrayList<>(list);
    }

    /** 设元数据，替换同一插件的旧值。 */
    public synchronized void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = getMetadata(key);
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
        metadata.put(key, list);
    }

    /** 去掉药水效果。 */
    public void removePotionEffect(PotionEffectType type) {
    }

    /** 关闭界面。 */
    public void closeInventory() {
    }

    /** 各渲染器画到新画布上，发给玩家。 */
    public void sendMap(MapView view) {
        MapCanvas canvas = new MapCanvas();
        for (MapRenderer renderer : view.getRenderers()) {
            renderer.render(view, canvas, this);
        }
        shownMap = canvas;
        Output.line("[map] " + name + " #" + view.getId());
    }

    /** 替身专用：最近发来的地图画布。 */
    public MapCanvas getShownMap() { return shownMap; }
}
