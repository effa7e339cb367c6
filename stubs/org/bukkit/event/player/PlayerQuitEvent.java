// 替身：代替 Bukkit API 的 PlayerQuitEvent，仅供构建与测试。
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** 玩家下线。 */
public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    /**
     * Takes no quit message, unlike Bukkit, whose constructor also takes one and which can get or
     * set it.
     */
    public PlayerQuitEvent(Player player) { super(player); }

    @Override
    public HandlerList getHandlers() { return handlers; }

    /** 本类的监听表。 */
    public static HandlerList getHandlerList() { return handlers; }
}
