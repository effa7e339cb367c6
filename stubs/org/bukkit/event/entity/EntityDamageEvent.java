// 替身：代替 Bukkit API 的 EntityDamageEvent，仅供构建与测试。
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** 实体受伤。 */
public class EntityDamageEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Entity entity;
    private boolean cancelled;

    /**
     * Keeps no cause or damage amount, unlike Bukkit's event.
     */
    public EntityDamageEvent(Entity entity) { this.entity = entity; }

    /** 受伤者。 */
    public Entity getEntity() { return entity; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    /** 本类的监听表。 */
    public static HandlerList getHandlerList() { return handlers; }
}
