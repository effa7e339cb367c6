/*
 * Immutable Bukkit event describing points added to a player. It uses the default Event
 * constructor, so it is synchronous and must be fired on the main thread.
 */
package org.yutay.dorvitix.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * 玩家点数变动事件（主线程触发）
 */
public final class PlayerPointsChangedEvent extends Event {

    /**
     * Returned by both getHandlers and getHandlerList, as Bukkit requires for listener
     * registration.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID uniqueId;
    private final String economyType;
    private final double points;
    private final double balance;

    public PlayerPointsChangedEvent(UUID uniqueId, String economyType, double points, double balance) {
        this.uniqueId = uniqueId;
        this.economyType = economyType;
        this.points = points;
        this.balance = balance;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * 经济类型：vault 或 playerpoints
     */
    public String getEconomyType() {
        return economyType;
    }

    /**
     * 本次增加的点数
     */
    public double getPoints() {
        return points;
    }

    /**
     * 变动后的余额，-1 表示未知
     */
    public double getBalance() {
        return balance;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
