// 替身：代替 Bukkit API 的 CommandExecutor，仅供构建与测试。
package org.bukkit.command;

/** 命令执行器。 */
public interface CommandExecutor {
    /** 执行命令。 */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
