// 替身：代替 Bukkit API 的 PluginCommand，仅供构建与测试。
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** 插件的命令。 */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Returns false when no executor is set; Bukkit defaults the executor to the owning
        // plugin.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** 设执行器。 */
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /** 执行器。 */
    public CommandExecutor getExecutor() { return executor; }

    /** 设补全器。 */
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** 补全器。 */
    public TabCompleter getTabCompleter() { return completer; }

    /** 所属插件。 */
    public Plugin getPlugin() { return owner; }
}
