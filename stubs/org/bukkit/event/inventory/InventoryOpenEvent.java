// 替身：代替 Bukkit API 的 InventoryOpenEvent，仅供构建与测试。
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** 打开背包界面。 */
public class InventoryOpenEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final HumanEntity player;
    private boolean cancelled;

    /**
     * Built from the player; Bukkit builds it from an InventoryView.
     */
    public InventoryOpenEvent(HumanEntity player) { this.player = player; }

    /** 打开者。 */
    public HumanEntity getPlayer() { return player; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    /** 本类的监听表。 */
    public static HandlerList getHandlerList() { return handlers; }
}
