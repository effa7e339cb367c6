// 替身：代替 Bukkit API 的 InventoryDragEvent，仅供构建与测试。
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** 在背包中拖动。 */
public class InventoryDragEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final HumanEntity who;
    private boolean cancelled;

    public InventoryDragEvent(HumanEntity whoClicked) { this.who = whoClicked; }

    /** 拖动者。 */
    public HumanEntity getWhoClicked() { return who; }

    @Override
    public boolean isCancelled() { return cancelled; }

    /**
     * A plain flag here; in Bukkit, cancelling sets the result to DENY.
     */
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    /** 本类的监听表。 */
    public static HandlerList getHandlerList() { return handlers; }
}
