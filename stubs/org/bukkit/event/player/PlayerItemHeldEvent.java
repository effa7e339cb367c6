// 替身：代替 Bukkit API 的 PlayerItemHeldEvent，仅供构建与测试。
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** 玩家换手持格。 */
public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final int previous;
    private final int current;
    private boolean cancelled;

    public PlayerItemHeldEvent(Player player, int previous, int current) {
        super(player);
        this.previous = previous;
        this.current = current;
    }

    /** 原格。 */
    public int getPreviousSlot() { return previous; }

    /** 新格。 */
    public int getNewSlot() { return current; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    /** 本类的监听表。 */
    public static HandlerList getHandlerList() { return handlers; }
}
