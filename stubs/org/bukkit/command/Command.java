// 替身：代替 Bukkit API 的 Command，仅供构建与测试。
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** 命令：名字与别名。 */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) { this.name = name; }

    /** 名字。 */
    public String getName() { return name; }

    /** 别名。 */
    public List<String> getAliases() { return aliases; }

    /** 设别名。 */
    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    /** 执行。 */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
