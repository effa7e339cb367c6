/*
 * Handles the cancel subcommand for players only. It asks the shared lock manager to release the
 * caller's payment lock and reports either success, with the default sound, or that no lock
 * existed. The order row and its watcher are not touched, so the order can still be paid until its
 * timeout.
 */
package app.dorvitix;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.yutay.dorvitix.internal.DorviTixCore;

/**
 * /dorvitix cancel 命令处理器
 * <p>
 * 解除玩家的支付锁定；订单在超时前仍可支付
 * </p>
 */
public final class CancelCommand implements SubCommand {

    private final DorviTixCore core;

    /**
     * Reads the core singleton at construction, so the core must already exist when the command
     * table is built.
     */
    public CancelCommand() {
        this.core = DorviTixCore.getInstance();
    }

    @Override
    public final String getPermission() {
        return "dorvitix.command.cancel";
    }

    @Override
    public final boolean execute(CommandSender sender, String label, String[] args) {
        MessageManager messages = core.getMessageManager();
        if (!(sender instanceof Player)) {
            messages.sendRaw(sender, "player-only");
            return true;
        }
        Player player = (Player) sender;
        // release 解除锁定，没有锁定时返回 false
        if (core.getLockManager().release(player)) {
            messages.sendMessage(player, "map-cancelled");
            SoundUtils.playDefaultSound(player);
        } else {
            messages.sendMessage(player, "cancel-no-lock");
        }
        return true;
    }
}
