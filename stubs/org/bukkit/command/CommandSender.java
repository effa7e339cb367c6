// 替身：代替 Bukkit API 的 CommandSender，仅供构建与测试。
package org.bukkit.command;

/** 命令发送者。 */
public interface CommandSender {
    /** 发消息。 */
    void sendMessage(String message);

    /** 名字。 */
    String getName();

    /** 是否有权限。 */
    boolean hasPermission(String name);
}
