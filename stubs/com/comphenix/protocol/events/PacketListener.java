// 替身：代替 ProtocolLib 的 PacketListener 接口，仅供构建与测试。
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Set;

/** 数据包监听器（替身）：只含管理器所需的成员。 */
public interface PacketListener {

    /** 服务器发出数据包时调用。 */
    void onPacketSending(PacketEvent event);

    /** 客户端数据包到达时调用。 */
    void onPacketReceiving(PacketEvent event);

    /** 替身专用：监听的类型（客户端类型走接收，服务器类型走发送）。 */
    Set<PacketType> getTypes();

    /** 替身专用：优先级。 */
    ListenerPriority getPriority();
}
