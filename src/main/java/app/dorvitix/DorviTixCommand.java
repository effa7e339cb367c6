/*
 * Routes /dorvitix to one of four subcommands, keyed by lowercase name. Each subcommand's own
 * permission is checked before it runs or offers completions. The first argument selects the
 * handler and is stripped, so each subcommand sees only its own arguments. A missing or unknown
 * name prints the usage message with the typed label.
 */
package app.dorvitix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.yutay.dorvitix.Dorvitix;
import org.yutay.dorvitix.internal.DorviTixCore;

/**
 * /dorvitix 命令（别名 /yp）
 * <p>
 * 分发到子命令 top、total、pay、cancel，并检查各自的权限
 * </p>
 */
public final class DorviTixCommand implements CommandExecutor, TabCompleter {

    private final DorviTixCore core;
    /**
     * Insertion order is kept, so completions list names as top, total, pay, cancel.
     */
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();

    public DorviTixCommand(Dorvitix plugin) {
        this.core = DorviTixCore.getInstance();
        subCommands.put("top", new TopCommand(plugin));
        subCommands.put("total", new TotalCommand(plugin));
        subCommands.put("pay", new PayCommand(plugin));
        subCommands.put("cancel", new CancelCommand());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lookup is case-insensitive: PAY and pay reach the same handler.
        SubCommand sub = args.length == 0 ? null : subCommands.get(args[0].toLowerCase());
        if (sub == null) {
            core.getMessageManager().send(sender, "usage", "command", label);
            return true;
        }
        // A sender lacking the node gets no-permission, and the handler never runs.
        if (!sender.hasPermission(sub.getPermission())) {
            core.getMessageManager().send(sender, "no-permission");
            return true;
        }
        // 子命令的用法提示显示输入的命令，如 /dorvitix total
        return sub.execute(sender, label + " " + args[0].toLowerCase(), Arrays.copyOfRange(args, 1, args.length));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With zero or one argument the sender is still typing the name. For example, "to" matches
        // top and total, keeping only the ones the sender is permitted to use.
        if (args.length <= 1) {
            String typed = args.length == 0 ? "" : args[0].toLowerCase();
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, SubCommand> entry : subCommands.entrySet()) {
                if (entry.getKey().startsWith(typed) && sender.hasPermission(entry.getValue().getPermission())) {
                    names.add(entry.getKey());
                }
            }
            return names;
        }
        // Past the first argument, completion is delegated with the name stripped; unknown or
        // forbidden subcommands give no suggestions.
        SubCommand sub = subCommands.get(args[0].toLowerCase());
        if (sub == null || !sender.hasPermission(sub.getPermission())) {
            return Collections.emptyList();
        }
        return sub.tabComplete(sender, Arrays.copyOfRange(args, 1, args.length));
    }
}
