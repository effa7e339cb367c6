// 替身：代替 Bukkit API 的 TabCompleter，仅供构建与测试。
package org.bukkit.command;

import java.util.List;

/** 命令补全器。 */
public interface TabCompleter {
    /** 补全候选。 */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
