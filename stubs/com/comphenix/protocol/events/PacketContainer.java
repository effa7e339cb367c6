// 替身：代替 ProtocolLib 的 PacketContainer，仅供构建与测试。
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import org.bukkit.inventory.ItemStack;

import java.util.List;

/** 数据包（替身）：各类字段的个数由 PacketType 决定；数值初为 0，其余初为 null。 */
public final class PacketContainer {

    private final PacketType type;
    private final StructureModifier<Integer> integers;
    private final StructureModifier<Double> doubles;
    private final StructureModifier<Float> floats;
    private final StructureModifier<ItemStack> items;
    private final StructureModifier<List<ItemStack>> itemLists;
    private final StructureModifier<EnumWrappers.ClientCommand> clientCommands;

    /** 替身专用：新建某类型的空数据包。 */
    public PacketContainer(PacketType type) {
        this.type = type;
        // Field counts come from the fixed table in PacketType rather than from the fields of a
        // real game packet.
        integers = new StructureModifier<>(type.fieldCount(Integer.class), 0);
        doubles = new StructureModifier<>(type.fieldCount(Double.class), 0.0);
        floats = new StructureModifier<>(type.fieldCount(Float.class), 0.0f);
        items = new StructureModifier<>(type.fieldCount(ItemStack.class), null);
        itemLists = new StructureModifier<>(type.fieldCount(List.class), null);
        clientCommands = new StructureModifier<>(type.fieldCount(EnumWrappers.ClientCommand.class), null);
    }

    /** 数据包类型。 */
    public PacketType getType() {
        return type;
    }

    /** int 字段。 */
    public StructureModifier<Integer> getIntegers() {
        return integers;
    }

    /** double 字段。 */
    public StructureModifier<Double> getDoubles() {
        return doubles;
    }

    /** float 字段。 */
    public StructureModifier<Float> getFloat() {
        return floats;
    }

    /** 物品字段。 */
    public StructureModifier<ItemStack> getItemModifier() {
        return items;
    }

    /** 物品列表字段。 */
    public StructureModifier<List<ItemStack>> getItemListModifier() {
        return itemLists;
    }

    /** 客户端命令字段。 */
    public StructureModifier<EnumWrappers.ClientCommand> getClientCommands() {
        return clientCommands;
    }
}
