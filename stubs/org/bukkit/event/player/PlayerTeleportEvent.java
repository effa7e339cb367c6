// 替身：代替 Bukkit API 的 PlayerTeleportEvent，仅供构建与测试。
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** 玩家传送，有自己的监听表。 */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList handlers = new HandlerList();

    /**
     * No TeleportCause is kept, unlike Bukkit, where this constructor sets the cause to UNKNOWN.
     */
    public PlayerTeleportEvent(Player player, Location from, Location to) { super(player, from, to); }

    @Override
    public HandlerList getHandlers() { return handlers; }

    /** 本类的监听表。 */
    public static HandlerList getHandlerList() { return handlers; }
}
