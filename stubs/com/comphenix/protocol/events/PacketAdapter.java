// 替身：代替 ProtocolLib 的 PacketAdapter，仅供构建与测试。
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import org.bukkit.plugin.Plugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** 监听器基类（替身）：回调默认为空。 */
public abstract class PacketAdapter implements PacketListener {

    private final Plugin plugin;
    private final ListenerPriority priority;
    private final Set<PacketType> types;

    /** 以插件、优先级与要监听的类型新建。 */
    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this.plugin = plugin;
        this.priority = priority;
        // One set serves both directions here, where the real adapter keeps separate sending and
        // receiving whitelists.
        this.types = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(types)));
    }

    /** 客户端数据包到达时调用，默认无操作。 */
    @Override
    public void onPacketReceiving(PacketEvent event) {
    }

    /** 服务器发出数据包时调用，默认无操作。 */
    @Override
    public void onPacketSending(PacketEvent event) {
    }

    /** 替身专用：监听的类型。 */
    @Override
    public Set<PacketType> getTypes() {
        return types;
    }

    /** 替身专用：优先级。 */
    @Override
    public ListenerPriority getPriority() {
        return priority;
    }

    /** 注册它的插件。 */
    public Plugin getPlugin() {
        return plugin;
    }
}
