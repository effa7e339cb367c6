/*
 * Answers the total subcommand by how many arguments it gets. None gives the sender's own total,
 * and "all" gives the total for every player. A player name gives that player's total, looked up
 * among online players first and then in the payment store. More than one argument gives the usage
 * message. Tab completion offers online player names for the first argument, plus "all" for
 * senders with dorvitix.admin.
 */
package app.dorvitix;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yutay.dorvitix.Dorvitix;
import org.yutay.dorvitix.internal.DorviTixCore;

/**
 * /dorvitix total 命令处理器
 * <p>
 * 查询玩家累计支付金额
 * </p>
 *
 */
public final class TotalCommand implements SubCommand, CommandExecutor, TabCompleter {

    private final Dorvitix plugin;
    private final DorviTixCore core;

    public TotalCommand(Dorvitix plugin) {
        this.plugin = plugin;
        this.core = DorviTixCore.getInstance();
    }

    @Override
    public final String getPermission() {
        return "dorvitix.command.total";
    }

    @Override
    public final boolean execute(CommandSender sender, String label, String[] args) {
        // As in the other subcommands, the Command argument is passed as null because onCommand
        // does not read it.
        return onCommand(sender, null, label, args);
    }

    @Override
    public final List<String> tabComplete(CommandSender sender, String[] args) {
        // An empty alias and a null Command are passed, and neither is read by onTabComplete.
        return onTabComplete(sender, null, "", args);
    }

    @Override
    public final boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                                   @NotNull String label, String[] args) {
        // With no arguments the sender must be a player, because the total is looked up by the
        // sender's UUID. The console gets "player-only" instead.
        if (args.length == 0) {
            // 查询自己的累计支付金额
            if (!(sender instanceof Player)) {
                core.getMessageManager().sendRaw(sender, "player-only");
                return true;
            }

            Player player = (Player) sender;
            double totalAmount = core.getPaymentDAO().getTotalAmount(player.getUniqueId().toString());

            core.getMessageManager().send(sender, "total-self",
                    "amount", String.format("%.2f", totalAmount));

        } else if (args.length == 1) {
            String targetName = args[0];

            // 检查是否查询所有玩家的总数
            if (targetName.equalsIgnoreCase("all")) {
                // "all" is matched without regard to case, so "ALL" or "All" also gives the total
                // across all players.
                double totalAll = core.getPaymentDAO().getTotalAmountAll();
                core.getMessageManager().send(sender, "total-all",
                        "amount", String.format("%.2f", totalAll));
                return true;
            }

            // 尝试从在线玩家获取 UUID
            String playerUuid;
            // Only an exact online name match is used here. Anyone else is looked up by name in
            // the payment store, and a null from that lookup means unknown.
            Player onlinePlayer = Bukkit.getPlayerExact(targetName);

            if (onlinePlayer != null) {
                // 在线玩家，直接获取 UUID
                playerUuid = onlinePlayer.getUniqueId().toString();
            } else {
                // 离线玩家，尝试从数据库查询
                playerUuid = core.getPaymentDAO().findUuidByName(targetName);
            }

            if (playerUuid != null) {
                double totalAmount = core.getPaymentDAO().getTotalAmount(playerUuid);

                // A known player with a total of zero gets "total-not-found", the same answer as
                // an unknown name.
                if (totalAmount > 0) {
                    core.getMessageManager().send(sender, "total-other",
                            "player", targetName,
                            "amount", String.format("%.2f", totalAmount));
                } else {
                    core.getMessageManager().send(sender, "total-not-found");
                }
            } else {
                core.getMessageManager().send(sender, "total-not-found");
            }
        } else {
            // Two or more arguments end here, and the label the sender typed is put into the usage
            // text.
            core.getMessageManager().send(sender, "total-usage",
                    "command", label);
        }

        return true;
    }

    @Nullable
    @Override
    public final List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                            @NotNull String alias, @NotNull String[] args) {
        List<String> suggestions = new ArrayList<>();

        // Suggestions are given only for the first argument and are not filtered by what has been
        // typed so far. Other positions get an empty list.
        if (args.length == 1) {
            // 第一个参数：在线玩家名称列表
            for (Player player : Bukkit.getOnlinePlayers()) {
                suggestions.add(player.getName());
            }
            // 管理员额外建议"all"选项
            if (sender.hasPermission("dorvitix.admin")) {
                // "all" is offered only to senders with dorvitix.admin and goes after the player
                // names.
                suggestions.add("all");
            }
        }

        return suggestions;
    }
}
