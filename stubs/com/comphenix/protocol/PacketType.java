// 替身：代替 ProtocolLib 的 PacketType，仅供构建与测试。
package com.comphenix.protocol;

import com.comphenix.protocol.wrappers.EnumWrappers;
import org.bukkit.inventory.ItemStack;

import java.util.Arrays;
import java.util.List;

/** 数据包类型（替身）：名字、方向与各类字段个数（1.20 布局），用 == 比较。 */
public final class PacketType {

    private static final List<Class<?>> KINDS = Arrays.<Class<?>>asList(Integer.class, Double.class,
            Float.class, ItemStack.class, List.class, EnumWrappers.ClientCommand.class);

    private final String name;
    private final boolean client;
    private final int[] counts;

    // counts 依次为 int、double、float、物品、物品列表、客户端命令的个数
    private PacketType(String name, boolean client, int... counts) {
        this.name = name;
        this.client = client;
        // Counts not given are padded with zero; the real PacketType holds no field counts, and
        // the real PacketContainer finds fields on the actual game packet.
        this.counts = Arrays.copyOf(counts, KINDS.size());
    }

    /** 是否由客户端发往服务器。 */
    public boolean isClient() {
        return client;
    }

    /** 替身专用：某类字段（Integer、Double、Float、ItemStack、List、ClientCommand）的个数。 */
    public int fieldCount(Class<?> kind) {
        int i = KINDS.indexOf(kind);
        return i < 0 ? 0 : counts[i];
    }

    /** 类型名。 */
    @Override
    public String toString() {
        return name;
    }

    /** 游戏阶段的数据包。 */
    public static final class Play {

        private Play() {
        }

        /** 客户端发出的数据包。 */
        public static final class Client {
            public static final PacketType POSITION = new PacketType("POSITION", true, 0, 3);
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK", true, 0, 3, 2);
            public static final PacketType HELD_ITEM_SLOT = new PacketType("HELD_ITEM_SLOT", true, 1);
            public static final PacketType WINDOW_CLICK = new PacketType("WINDOW_CLICK", true, 4);
            public static final PacketType BLOCK_DIG = new PacketType("BLOCK_DIG", true, 1);
            public static final PacketType ARM_ANIMATION = new PacketType("ARM_ANIMATION", true);
            public static final PacketType ENTITY_ACTION = new PacketType("ENTITY_ACTION", true, 2);
            public static final PacketType CLIENT_COMMAND = new PacketType("CLIENT_COMMAND", true, 0, 0, 0, 0, 0, 1);
            public static final PacketType BLOCK_PLACE = new PacketType("BLOCK_PLACE", true, 1);
            public static final PacketType USE_ITEM = new PacketType("USE_ITEM", true, 1);

            private Client() {
            }
        }

        /** 服务器发出的数据包。 */
        public static final class Server {
            public static final PacketType POSITION = new PacketType("POSITION", false, 1, 3, 2);
            public static final PacketType SET_SLOT = new PacketType("SET_SLOT", false, 3, 0, 0, 1);
            public static final PacketType WINDOW_ITEMS = new PacketType("WINDOW_ITEMS", false, 2, 0, 0, 1, 1);
            public static final PacketType HELD_ITEM_SLOT = new PacketType("HELD_ITEM_SLOT", false, 1);

            private Server() {
            }
        }
    }
}
