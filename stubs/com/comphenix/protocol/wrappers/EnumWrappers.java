// 替身：代替 ProtocolLib 的 EnumWrappers，仅供构建与测试。
package com.comphenix.protocol.wrappers;

/** 数据包中枚举字段的包装（替身），只含 ClientCommand。 */
public final class EnumWrappers {

    private EnumWrappers() {
    }

    /** 客户端命令。 */
    public enum ClientCommand {
        PERFORM_RESPAWN,
        REQUEST_STATS,
        OPEN_INVENTORY_ACHIEVEMENT
    }
}
