// 替身：代替 Bukkit API 的 ConsoleCommandSender，仅供构建与测试。
package org.bukkit.command;

import org.bukkit.ChatColor;
import standin.Output;

/** 控制台：消息打印为 "[console] 文本"，拥有全部权限。 */
public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        // Lines go to Output with colour codes stripped.
        for (String line : message.split("\n")) {
            Output.line("[console] " + ChatColor.stripColor(line));
        }
    }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String name) { return true; }
}
