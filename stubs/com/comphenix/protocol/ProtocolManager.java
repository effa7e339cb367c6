// 替身：代替 ProtocolLib 的 ProtocolManager，仅供构建与测试。
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.reflect.StructureModifier;
import org.bukkit.entity.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 数据包管理器（替身）：按优先级（LOWEST 在先）交给监听器，再打印结果。 */
public final class ProtocolManager {

    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    ProtocolManager() {
    }

    /** 注册监听器。 */
    public void addPacketListener(PacketListener listener) {
        listeners.add(listener);
    }

    /** 注销监听器。 */
    public void removePacketListener(PacketListener listener) {
        listeners.remove(listener);
    }

    /** 新建某类型的空数据包。 */
    public PacketContainer createPacket(PacketType type) {
        return new PacketContainer(type);
    }

    /** 向玩家发服务器数据包：过发送监听器，未取消则打印 [packet] 行。 */
    public void sendServerPacket(Player player, PacketContainer packet) {
        if (dispatch(player, packet, false).isCancelled()) {
            return;
        }
        List<Object> items = new ArrayList<>();
        for (Object list : all(packet.getItemListModifier())) {
            items.add(list == null ? null : "list(" + ((List<?>) list).size() + ")");
        }
        items.addAll(all(packet.getItemModifier()));
        // Nothing is sent to a client here; the stub only prints the ints and item fields, showing
        // each list field just by its size.
        standin.Output.line("[packet] " + name(player) + " " + packet.getType()
                + " ints=" + all(packet.getIntegers()) + " items=" + items);
    }

    /** 客户端数据包到达服务器：过接收监听器，再打印 [client] 行。 */
    public void receiveClientPacket(Player player, PacketContainer packet) {
        boolean cancelled = dispatch(player, packet, true).isCancelled();
        // After the listeners the packet goes nowhere in this stub; it only prints whether it was
        // cancelled.
        standin.Output.line("[client] " + name(player) + " " + packet.getType() + (cancelled ? " cancelled" : " passed"));
    }

    private PacketEvent dispatch(Player player, PacketContainer packet, boolean client) {
        if (packet.getType().isClient() != client) {
            throw new IllegalArgumentException("方向不符的数据包：" + packet.getType());
        }
        List<PacketListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(PacketListener::getPriority));
        PacketEvent event = new PacketEvent(player, packet);
        for (PacketListener listener : sorted) {
            if (!listener.getTypes().contains(packet.getType())) {
                continue;
            }
            try {
                if (client) {
                    listener.onPacketReceiving(event);
                } else {
                    listener.onPacketSending(event);
                }
            } catch (RuntimeException e) {
                // 与真实库一样：监听器出错只报告，不中断
                e.printStackTrace();
            }
        }
        return event;
    }

    private static List<Object> all(StructureModifier<?> modifier) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < modifier.size(); i++) {
            values.add(modifier.read(i));
        }
        return values;
    }

    private static String name(Player player) {
        return player == null ? "null" : player.getName();
    }
}
