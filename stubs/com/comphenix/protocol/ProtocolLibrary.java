// 替身：代替 ProtocolLib 的 ProtocolLibrary 入口，仅供构建与测试。
package com.comphenix.protocol;

/** ProtocolLib 入口（替身）：全程只有一个管理器。 */
public final class ProtocolLibrary {

    private static final ProtocolManager MANAGER = new ProtocolManager();

    private ProtocolLibrary() {
    }

    /** 取唯一的数据包管理器。 */
    public static ProtocolManager getProtocolManager() {
        return MANAGER;
    }
}
