// 替身：代替 ProtocolLib 插件主类，仅供构建与测试。
package com.comphenix.protocol;

import org.bukkit.plugin.java.JavaPlugin;

/** 以 "ProtocolLib" 之名注册的插件（替身），本身不做任何事。 */
public final class ProtocolLib extends JavaPlugin {
}
