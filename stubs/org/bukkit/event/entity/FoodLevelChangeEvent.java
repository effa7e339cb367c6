// 替身：代替 Bukkit API 的 FoodLevelChangeEvent，仅供构建与测试。
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** 饥饿值变化。 */
public class FoodLevelChangeEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final HumanEntity entity;
    private boolean cancelled;

    /**
     * Keeps no food level, unlike Bukkit's event with get/setFoodLevel.
     */
    public FoodLevelChangeEvent(HumanEntity entity) { this.entity = entity; }

    /** 实体。 */
    public HumanEntity getEntity() { return entity; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    /** 本类的监听表。 */
    public static HandlerList getHandlerList() { return handlers; }
}
