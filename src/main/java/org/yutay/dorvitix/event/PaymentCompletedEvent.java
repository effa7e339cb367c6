/*
 * Immutable Bukkit event describing a completed payment. Passing true to the Event constructor
 * marks it asynchronous, so it must be fired off the main thread.
 */
package org.yutay.dorvitix.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * 支付完成事件（异步触发）
 */
public final class PaymentCompletedEvent extends Event {

    /**
     * Bukkit expects getHandlers and the static getHandlerList to return this same list when
     * listeners register.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID uniqueId;
    private final String playerName;
    private final double amount;
    private final double points;
    private final String channel;
    private final String orderNo;
    private final boolean free;
    private final long time;
    private final boolean online;

    public PaymentCompletedEvent(UUID uniqueId, String playerName, double amount, double points, String channel,
                                 String orderNo, boolean free, long time, boolean online) {
        super(true);
        this.uniqueId = uniqueId;
        this.playerName = playerName;
        this.amount = amount;
        this.points = points;
        this.channel = channel;
        this.orderNo = orderNo;
        this.free = free;
        this.time = time;
        this.online = online;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public double getAmount() {
        return amount;
    }

    public double getPoints() {
        return points;
    }

    /**
     * 渠道：wechat、alipay 或渠道名的小写
     */
    public String getChannel() {
        return channel;
    }

    public String getOrderNo() {
        return orderNo;
    }

    /**
     * 是否为免费礼品码订单
     */
    public boolean isFree() {
        return free;
    }

    /**
     * 完成时间（毫秒）
     */
    public long getTime() {
        return time;
    }

    /**
     * 完成时玩家是否在线
     */
    public boolean isOnline() {
        return online;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
