// 替身：代替 ProtocolLib 的 PacketEvent，仅供构建与测试。
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import org.bukkit.entity.Player;

/** 一次收发数据包的事件（替身），监听器可改写数据包或取消。 */
public final class PacketEvent {

    private final Player player;
    private final PacketContainer packet;
    private boolean cancelled;

    /** 替身专用：为玩家与数据包新建事件；方向由数据包类型决定。 */
    public PacketEvent(Player player, PacketContainer packet) {
        // The real class has no public constructor and records direction itself; here direction is
        // only the packet type's.
        this.player = player;
        this.packet = packet;
    }

    /** 发送方或接收方玩家。 */
    public Player getPlayer() {
        return player;
    }

    /** 数据包。 */
    public PacketContainer getPacket() {
        return packet;
    }

    /** 数据包类型。 */
    public PacketType getPacketType() {
        return packet.getType();
    }

    /** 是否已取消。 */
    public boolean isCancelled() {
        return cancelled;
    }

    /** 取消或恢复。 */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
