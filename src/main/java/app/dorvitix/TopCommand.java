/*
 * Runs the top subcommand: it asks the payment DAO for at most ten entries and sends a header, one
 * line per entry or an empty-list notice, and a footer. The subcommand path and the plain Bukkit
 * executor path both end in onCommand, which never uses its Command argument.
 */
package app.dorvitix;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.yutay.dorvitix.Dorvitix;
import org.yutay.dorvitix.internal.DorviTixCore;

/**
 * /dorvitix top 命令处理器
 * <p>
 * 显示支付排行榜
 * </p>
 *
 */
public final class TopCommand implements SubCommand, CommandExecutor {

    private final Dorvitix plugin;
    private final DorviTixCore core;

    public TopCommand(Dorvitix plugin) {
        this.plugin = plugin;
        this.core = DorviTixCore.getInstance();
    }

    @Override
    public final String getPermission() {
        return "dorvitix.command.top";
    }

    @Override
    public final boolean execute(CommandSender sender, String label, String[] args) {
        // The subcommand path has no Command object and passes null, which is possible because
        // onCommand ignores that argument.
        return onCommand(sender, null, label, args);
    }

    @Override
    public final boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                                   @NotNull String label, String[] args) {
        // 获取前 10 名排行榜数据
        List<Map<String, Object>> topPlayers = core.getPaymentDAO().getTopPlayers(10);

        // 发送排行榜标题
        core.getMessageManager().sendRaw(sender, "top-header");

        // The header and footer are sent either way, so an empty board still shows both around the
        // "top-empty" line.
        if (topPlayers.isEmpty()) {
            core.getMessageManager().sendRaw(sender, "top-empty");
        } else {
            // 显示排行榜
            for (int i = 0; i < topPlayers.size(); i++) {
                Map<String, Object> player = topPlayers.get(i);
                String playerName = (String) player.get("name");
                // Each entry must hold a String under "name" and a Double under "amount". Any
                // other numeric type for amount fails the cast with ClassCastException.
                double totalAmount = (Double) player.get("amount");

                // Ranks are 1-based from the list index, and amounts use two decimals: an amount
                // of 12.5 at index 0 is sent as rank "1" with "12.50".
                core.getMessageManager().sendRaw(sender, "top-format",
                        "rank", String.valueOf(i + 1), "player", playerName,
                        "amount", String.format("%.2f", totalAmount));
            }
        }

        // 发送排行榜尾部
        core.getMessageManager().sendRaw(sender, "top-footer");

        return true;
    }
}
