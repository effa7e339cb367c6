/*
 * Starts a payment by validating the amount and writing an order row, then asks the payment
 * channel for QR content on an async task. Back on the main thread, the QR is shown either as a
 * map handed to the lock manager or as coloured text lines. A repeating async watcher polls the
 * channel until the order is paid or the configured timeout passes. The order number ties together
 * the database row, the order-to-map table and the lock.
 */
package app.dorvitix;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.yutay.dorvitix.Dorvitix;
import org.yutay.dorvitix.internal.DorviTixCore;

/**
 * /dorvitix pay 命令处理器
 * <p>
 * 创建订单，以地图或聊天文字展示支付二维码，并定时查询支付结果直到支付或超时
 * </p>
 */
public final class PayCommand implements SubCommand {

    private final Dorvitix plugin;
    private final DorviTixCore core;
    private final MessageManager messages;

    public PayCommand(Dorvitix plugin) {
        this.plugin = plugin;
        this.core = DorviTixCore.getInstance();
        this.messages = core.getMessageManager();
    }

    @Override
    public final String getPermission() {
        return "dorvitix.command.pay";
    }

    @Override
    public final boolean execute(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player)) {
            messages.sendRaw(sender, "player-only");
            return true;
        }
        if (args.length != 1) {
            messages.send(sender, "pay-usage", "command", label);
            return true;
        }
        double amount;
        try {
            // A parse failure becomes NaN instead of returning early, so one check rejects bad
            // text, zero, negatives and overflow such as 1e999.
            amount = Double.parseDouble(args[0]);
        } catch (NumberFormatException e) {
            amount = Double.NaN;
        }
        // NaN 不大于 0，同样被拒绝
        if (!(amount > 0) || Double.isInfinite(amount)) {
            messages.send(sender, "pay-invalid-amount");
            return true;
        }
        Player player = (Player) sender;
        PaymentChannel channel = core.getPaymentChannel();
        // DT plus the current milliseconds plus a random number from 1000 to 9999. Two orders in
        // the same millisecond differ only by the random part.
        String orderNo = "DT" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(1000, 10000);
        // The row is written before the gateway call, so it exists even when the gateway later
        // fails.
        core.getPaymentDAO().createOrder(orderNo, player.getUniqueId().toString(), player.getName(), amount,
                channel.getChannel());

        final double total = amount;
        // 网关请求不在主线程进行
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String qrText;
            try {
                qrText = channel.createOrder(orderNo, total);
            } catch (IOException e) {
                plugin.getLogger().warning(messages.getMessage("log-gateway-failed", "order", orderNo, "error", String.valueOf(e)));
                // Player messaging is handed to the main thread with runTask rather than sent from
                // the async task.
                Bukkit.getScheduler().runTask(plugin, () -> messages.send(player, "pay-gateway-failed"));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> showQr(player, orderNo, total, qrText));
            // check-interval is in seconds and scheduler periods are in ticks at 20 per second.
            // The default 3 gives 60 ticks, and zero or negative settings are raised to 1.
            long period = Math.max(1L, plugin.getConfig().getLong("payment.check-interval", 3L) * 20L);
            new OrderWatcher(player.getUniqueId(), orderNo).runTaskTimerAsynchronously(plugin, period, period);
        });
        return true;
    }

    /**
     * 展示二维码：地图模式交给锁定管理器，文字模式或没有地图物品时逐行发送
     */
    private void showQr(Player player, String orderNo, double amount, String qrText) {
        if (!player.isOnline()) {
            return;
        }
        messages.send(player, "pay-created", "order", orderNo, "amount", String.format("%.2f", amount));
        // Map mode is the default. A negative map id or no item falls through to text mode.
        if ("map".equalsIgnoreCase(plugin.getConfig().getString("qr.mode", "map"))) {
            int mapId = QrMaps.renderQrToMap(qrText);
            ItemStack item = mapId < 0 ? null : QrMaps.createQrMapItem(mapId);
            if (item != null) {
                // Stored under the order number so the timeout path can remove it.
                core.getOrderMapIdMap().put(orderNo, mapId);
                core.getLockManager().giveMap(player, orderNo, item, mapId);
                return;
            }
        }
        String text = QrMaps.generateQrText(qrText, plugin.getConfig().getInt("qr.text-size", 29),
                plugin.getConfig().getString("qr.text-style", "█"));
        for (String line : text.split("\n")) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', line));
        }
    }

    /**
     * 定时查询订单，直到已支付或超时；超时后解除锁定并通知玩家
     */
    private final class OrderWatcher extends BukkitRunnable {

        private final UUID playerId;
        private final String orderNo;
        private final long deadline;

        OrderWatcher(UUID playerId, String orderNo) {
            this.playerId = playerId;
            this.orderNo = orderNo;
            // Fixed wall-clock deadline: payment.timeout seconds times 1000, 300 seconds by
            // default, counted from watcher creation.
            this.deadline = System.currentTimeMillis() + plugin.getConfig().getLong("payment.timeout", 300L) * 1000L;
        }

        @Override
        public void run() {
            try {
                if (core.getPaymentChannel().checkOrder(orderNo)) {
                    cancel();
                    return;
                }
            } catch (IOException e) {
                // A failed check is logged and treated as unpaid, so polling continues until the
                // deadline.
                plugin.getLogger().warning(messages.getMessage("log-payment-check-failed", "order", orderNo, "error", String.valueOf(e)));
            }
            if (System.currentTimeMillis() >= deadline) {
                cancel();
                // Cleanup runs on the main thread. The player is looked up again by UUID because
                // they may have left since the order began.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    core.getLockManager().releaseOrder(orderNo);
                    core.getOrderMapIdMap().remove(orderNo);
                    Player player = Bukkit.getPlayer(playerId);
                    if (player != null) {
                        messages.send(player, "pay-timeout", "order", orderNo);
                    }
                });
            }
        }
    }
}
