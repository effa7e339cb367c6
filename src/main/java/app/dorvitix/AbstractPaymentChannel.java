/*
 * Turns a confirmed payment into rewards. processPayment marks the order reported, loads the
 * stored order, works out points, fires PaymentCompletedEvent, and then hands off to rewardPlayer
 * on the main thread. rewardPlayer credits Vault or PlayerPoints, runs the configured
 * single-amount, cumulative, recent and success command lists, messages an online player, and
 * takes back the order's map item. It then releases the order lock and any pending redeem entry.
 * Each command list runs on an async task that paces its commands 100 ms apart and dispatches each
 * one as console on the main thread.
 */
package app.dorvitix;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.yutay.dorvitix.Dorvitix;
import org.yutay.dorvitix.event.PaymentCompletedEvent;
import org.yutay.dorvitix.event.PlayerPointsChangedEvent;
import org.yutay.dorvitix.internal.DorviTixCore;

/**
 * 支付渠道抽象基类
 *
 * @ClassName AbstractPaymentChannel
 * @Description 支付渠道抽象基类，封装公共逻辑
 */
public abstract class AbstractPaymentChannel implements PaymentChannel {

    protected final Dorvitix plugin;
    protected final DorviTixCore core;
    protected final MessageManager messages;
    protected final String channel;

    public AbstractPaymentChannel(Dorvitix plugin, String channel) {
        this.plugin = plugin;
        // The core singleton must already exist when a channel is constructed, because the message
        // manager is read from it here and kept for the channel's lifetime.
        this.core = DorviTixCore.getInstance();
        this.messages = core.getMessageManager();
        this.channel = channel;
    }

    @Override
    public final String getChannel() {
        return channel;
    }

    /**
     * 处理支付成功后的逻辑
     *
     * @param orderNo 订单号
     * @param tradeTotal 交易金额
     */
    protected final void processPayment(final String orderNo, final double tradeTotal) {
        // The order is marked reported before it is looked up, so an order missing from storage
        // still ends up reported. Points are the amount times the exchange rate: an amount of 10.0
        // at a rate of 100 gives 1000.0. Free orders ("FREE_" prefix) get 0, and so does any order
        // when the economy is disabled.
        try {
            // 判断是否为免费礼品码
            boolean isFree = orderNo.startsWith("FREE_");

            // 标记订单已汇报
            core.getPaymentDAO().markReported(orderNo);

            // 获取订单信息
            Map<String, Object> order = core.getPaymentDAO().getOrder(orderNo);
            // With no stored order there is no reward, but the order's lock and pending redeem are
            // still released.
            if (order == null) {
                plugin.getLogger().warning(messages.getMessage("log-payment-not-found"));
                // The lock release is scheduled on the main thread, while the pending redeem entry
                // below is cleared in the caller's own thread.
                Bukkit.getScheduler().runTask(plugin, () -> core.getLockManager().releaseOrder(orderNo));
                clearPendingRedeem(orderNo);
                return;
            }

            // The casts expect a String uuid and a Double amount. A different stored type or a
            // malformed UUID throws, and the catch below handles it.
            String uuidStr = (String) order.get("uuid");
            String name = (String) order.get("name");
            double amount = (Double) order.get("amount");
            UUID uuid = UUID.fromString(uuidStr);

            org.bukkit.entity.Player player = Bukkit.getPlayer(uuid);
            // This online flag only feeds the event. The event's channel id becomes "wechat" for
            // names containing 微信, "alipay" for 支付宝, and the lowercased name otherwise.
            boolean isOnline = player != null && player.isOnline();

            // 计算积分数量
            double points = isFree || !core.isEconomyEnabled() ? 0.0 : amount * core.getExchangeRate();

            // 创建支付完成事件
            PaymentCompletedEvent event = new PaymentCompletedEvent(
                uuid,
                name,
                amount,
                points,
                channel.contains("微信") ? "wechat" : (channel.contains("支付宝") ? "alipay" : channel.toLowerCase()),
                orderNo,
                isFree,
                System.currentTimeMillis(),
                isOnline
            );

            // 异步事件不能在主线程触发
            if (event.isAsynchronous() && Bukkit.isPrimaryThread()) {
                // 当前在主线程，切换到异步线程触发事件
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // Listeners run on the async thread first, and only then is the reward queued
                    // back on the main thread, so handlers see the event before any credit
                    // happens.
                    Bukkit.getPluginManager().callEvent(event);
                    // 事件完成后在主线程执行后续逻辑
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        rewardPlayer(orderNo, isFree, name, uuidStr, amount, points, uuid);
                    });
                });
                // Returning here keeps the synchronous call and reward path below from also
                // running.
                return;
            }

            // 触发事件
            Bukkit.getPluginManager().callEvent(event);

            // 同步上下文直接执行
            if (Bukkit.isPrimaryThread()) {
                // On the main thread the reward follows the listeners directly, in the same tick.
                rewardPlayer(orderNo, isFree, name, uuidStr, amount, points, uuid);
            } else {
                // 异步上下文切换到主线程
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Called from a non-main thread (an async event or an async caller), so the
                    // Bukkit work in rewardPlayer is moved onto the main thread.
                    rewardPlayer(orderNo, isFree, name, uuidStr, amount, points, uuid);
                });
            }
        } catch (Exception e) {
            // Every failure up to the scheduling point is logged here, and the order is not
            // rewarded; its lock and pending redeem are still released.
            plugin.getLogger().log(Level.SEVERE, messages.getMessage("payment-process-error"), e);
            // The release is queued on the main thread, matching the missing-order path above.
            Bukkit.getScheduler().runTask(plugin, () -> core.getLockManager().releaseOrder(orderNo));
            clearPendingRedeem(orderNo);
        }
    }

    /**
     * 为玩家发放奖励（计分项、命令、地图、消息）
     * 此方法在主线程执行
     */
    private void rewardPlayer(String orderNo, boolean isFree, String name, String uuidStr, double amount, double points, UUID uuid) {
        // The player is looked up again because this may run ticks after processPayment checked.
        org.bukkit.entity.Player player = Bukkit.getPlayer(uuid);
        // success stays false only when the economy is enabled but the configured provider is
        // absent or the type is neither "vault" nor "playerpoints". The player is then told the
        // economy is not ready and cumulative and recent commands are skipped. Single-amount and
        // success commands still run.
        boolean success = false;

        // 计分项奖励
        if (isFree || !core.isEconomyEnabled()) {
            success = true;
        } else {
            String ecoType = core.getEconomyType();
            if (ecoType.equals("vault")) {
                // Offline players are paid too, through their offline record.
                if (core.getVaultEconomy() != null) {
                    core.getVaultEconomy().depositPlayer(Bukkit.getOfflinePlayer(uuid), points);
                    success = true;
                }
            } else if (ecoType.equals("playerpoints")) {
                PlayerPointsAPI ppAPI = core.getPlayerPointsAPI();
                if (ppAPI != null) {
                    // PlayerPoints takes whole points, so the fraction is dropped: 150.7 points
                    // gives 150.
                    ppAPI.give(uuid, (int) points);
                    success = true;
                }
            }
            if (success) {
                PlayerPointsChangedEvent pointsEvent = new PlayerPointsChangedEvent(uuid, core.getEconomyType(), points, -1);
                Bukkit.getPluginManager().callEvent(pointsEvent);
            }
        }

        // 执行累计赞助/单笔赞助命令
        if (!isFree && core.isCommandsEnabled()) {
            // Single-amount tiers do not depend on the credit succeeding, unlike the cumulative
            // and recent tiers below.
            runSingleAchieved(name, amount, points);
        }
        if (!isFree && success && uuidStr != null && name != null && core.isCommandsEnabled()) {
            runTotalAchieved(uuidStr, name);
            runRecentAchieved(name); // 判断近期赞助
        }

        // 发送消息
        if (player != null && player.isOnline()) {
            if (isFree) {
                // 免费礼品码消息
                messages.sendMessage(player, "pay-success-no-reward");
                SoundUtils.playSound(player, "NOTE_PLING", 1.0f);
            } else if (success) {
                // 赞助成功消息
                messages.sendFormattedMessage(player, "pay-success", "points", (int) points);
                SoundUtils.playSound(player, "LEVEL_UP", 1.0f);
            } else {
                // 经济前置没有
                messages.sendMessage(player, "economy-not-ready");
                SoundUtils.playSound(player, "NOTE_PLING", 1.0f);
            }
            // The success line is logged only when the player is online, including the free and
            // economy-not-ready cases.
            plugin.getLogger().info(messages.getMessage("log-payment-success", "player", name));
        }

        // 执行赞助成功命令
        if (!isFree && core.isCommandsEnabled() && name != null) {
            // Success commands are likewise gated only on the order being paid and commands being
            // enabled, not on the credit.
            runSuccessCommands(name, amount, points);
        }

        // 地图回收
        Integer mapId = core.getOrderMapIdMap().remove(orderNo);
        // The map id is removed from the shared map whether or not the player is online; an
        // offline player keeps the item. The lock release and redeem cleanup then always follow.
        if (mapId != null && player != null && player.isOnline()) {
            removeMapItem(player, mapId);
        }

        // 解锁订单
        core.getLockManager().releaseOrder(orderNo);

        // 清理兑换码缓存
        clearPendingRedeem(orderNo);
    }

    /**
     * 移除玩家背包中的指定地图
     */
    private static void removeMapItem(org.bukkit.entity.Player player, int mapId) {
        // Only the first matching stack is removed, because the method returns right after it.
        for (org.bukkit.inventory.ItemStack item : player.getInventory().getContents()) {
            if (item == null) continue;
            if (isMatchingMap(item, mapId)) {
                player.getInventory().removeItem(item);
                return;
            }
        }
    }

    /**
     * 检查物品是否为指定mapId的地图
     */
    private static boolean isMatchingMap(org.bukkit.inventory.ItemStack item, int mapId) {
        // Material names containing "MAP" pass this quick filter, such as FILLED_MAP or MAP;
        // anything else is rejected without reflection.
        if (!item.getType().name().contains("MAP")) return false;
        try {
            org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // getMapId is looked up on the meta's runtime class. If it is absent or the call
                // fails, the exception is swallowed and the ProtocolLib path below is tried.
                java.lang.reflect.Method getMapId = meta.getClass().getMethod("getMapId");
                getMapId.setAccessible(true);
                int metaMapId = (Integer) getMapId.invoke(meta);
                return metaMapId == mapId;
            }
        } catch (Exception ignored) {}

        // This fallback applies only when ProtocolLib is loaded. It reads the integer "map" tag
        // from the item's NBT.
        if (org.bukkit.Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            try {
                Class<?> nbtFactoryClass = Class.forName("com.comphenix.protocol.wrappers.nbt.NbtFactory");
                java.lang.reflect.Method fromItemTag = nbtFactoryClass.getMethod("fromItemTag", org.bukkit.inventory.ItemStack.class);
                Object nbtCompound = fromItemTag.invoke(null, item);
                if (nbtCompound != null) {
                    java.lang.reflect.Method getInt = nbtCompound.getClass().getMethod("getInt", String.class);
                    int savedMapId = (Integer) getInt.invoke(nbtCompound, "map");
                    return savedMapId == mapId;
                }
            } catch (Exception ignored) {}
        }
        // Reached when neither the meta nor the NBT gave an id.
        return false;
    }

    private void runSingleAchieved(String playerName, double amount, double points) {
        if (!core.isCommandsEnabled()) return;

        // Tiers are sorted ascending by amount, and entries whose amount cannot be parsed compare
        // as equal. With tiers 50, 10 and 100 and a payment of 60, tier 10 runs and then tier 50.
        List<Map<?, ?>> list = plugin.getConfig().getMapList("commands.on-single-achieved");
        list.sort((a, b) -> {
            try {
                double ra = Double.parseDouble(a.get("amount").toString());
                double rb = Double.parseDouble(b.get("amount").toString());
                return Double.compare(ra, rb);
            } catch (Exception e) {
                return 0;
            }
        });
        // One task runs the tiers in turn, so their commands keep the ascending order.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Every tier at or below the paid amount fires, not just the highest one reached.
            for (Map<?, ?> entry : list) {
                try {
                    double requiredAmount = Double.parseDouble(entry.get("amount").toString());
                    if (amount >= requiredAmount) {
                        List<String> commands = (List<String>) entry.get("commands");
                        if (commands != null && !commands.isEmpty()) {
                            executeSingleCommands(playerName, amount, requiredAmount, points, commands);
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("处理单笔金额触发配置时出错: " + e.getMessage());
                }
            }
        });
    }

    private void runTotalAchieved(String uuid, String playerName) {
        if (!core.isCommandsEnabled()) return;
        // The total is read once per payment. Each tier it meets fires at most once per player,
        // recorded in TotalLevelsDAO.
        double total = core.getPaymentDAO().getTotalAmount(uuid);
        List<Map<?, ?>> list = plugin.getConfig().getMapList("commands.on-total-achieved");
        for (Map<?, ?> entry : list) {
            try {
                double required = Double.parseDouble(entry.get("total").toString());
                if (total >= required) {
                    // The level key is the threshold truncated to an int: 99.5 becomes 99. Two
                    // thresholds that truncate alike share one record.
                    int level = (int)required;
                    if (!core.getTotalLevelsDAO().hasLevel(uuid, level)) {
                        List<String> commands = (List<String>) entry.get("commands");
                        if (commands != null && !commands.isEmpty()) {
                            executeTotalCommands(playerName, required, commands);
                            // The level is recorded only when the tier has commands. That happens
                            // right after they are queued and before they actually run on the
                            // async task.
                            core.getTotalLevelsDAO().addLevel(uuid, level);
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理累计赞助触发配置时出错: " + e.getMessage());
            }
        }
    }

    private void runRecentAchieved(String username) {
        if (!core.isCommandsEnabled()) return;
        List<Map<?, ?>> list = plugin.getConfig().getMapList("commands.on-recent-achieved");
        for (Map<?, ?> entry : list) {
            try {
                // Recent tiers keep no record, so they fire on every qualifying payment. The total
                // is queried by player name over a range that the placeholder code below treats as
                // milliseconds.
                long timeRange = Long.parseLong(entry.get("time").toString());
                double required = Double.parseDouble(entry.get("total").toString());
                double recentTotal = core.getPaymentDAO().getRecentAmount(username, timeRange);
                if (recentTotal >= required) {
                    List<String> commands = (List<String>) entry.get("commands");
                    if (commands != null && !commands.isEmpty()) {
                        executeRecentCommands(username, recentTotal, required, timeRange, commands);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理近期赞助触发配置时出错: " + e.getMessage());
            }
        }
    }

    private void executeSingleCommands(String playerName, double amount, double requiredAmount, double points, List<String> commands) {
        if (!core.isCommandsEnabled()) return;
        // Runs on runSingleAchieved's async task, which paces the commands; each one is
        // dispatched on the main thread.
        for (String command : commands) {
            try {
                // {amount} is written with two decimals, while {required} uses the default double
                // text, such as 50.0. {points} is truncated to an int.
                String processedCommand = command = command
                    .replace("{player}", playerName)
                    .replace("{amount}", String.format("%.2f", amount))
                    .replace("{required}", String.valueOf(requiredAmount))
                    .replace("{points}", String.valueOf((int)points));
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
                });
                // Sleeping blocks the async thread, not the main thread. An interrupt lands in the
                // catch, which logs this command as failed and moves on to the next one.
                Thread.sleep(100);
            } catch (Exception e) {
                plugin.getLogger().warning(messages.getMessage("custom-command-failed", "command", command));
            }
        }
    }

    private void executeTotalCommands(String playerName, double total, List<String> commands) {
        if (!core.isCommandsEnabled()) return;
        // Each list gets its own async task, so commands from different lists may interleave with
        // one another.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String command : commands) {
                try {
                    String processedCommand = command = command
                        .replace("{player}", playerName)
                        .replace("{total}", String.valueOf(total));
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
                    });
                    Thread.sleep(100);
                } catch (Exception e) {
                    plugin.getLogger().warning(messages.getMessage("custom-command-failed", "command", command));
                }
            }
        });
    }

    private void executeRecentCommands(String playerName, double recentTotal, double required, long timeRange, List<String> commands) {
        if (!core.isCommandsEnabled()) return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String command : commands) {
                try {
                    // {timerange} is whole hours, such as 7200000 giving "2小时"; a range under an
                    // hour shows 0.
                    String processedCommand = command = command
                        .replace("{player}", playerName)
                        .replace("{recent}", String.format("%.2f", recentTotal))
                        .replace("{required}", String.valueOf(required))
                        .replace("{timerange}", String.valueOf(timeRange/3600000) + "小时");
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
                    });
                    Thread.sleep(100);
                } catch (Exception e) {
                    plugin.getLogger().warning(messages.getMessage("custom-command-failed", "command", command));
                }
            }
        });
    }

    private void runSuccessCommands(String playerName, double amount, double points) {
        if (!core.isCommandsEnabled()) return;

        // When the key is missing, the list is empty and nothing is scheduled.
        List<String> commands = plugin.getConfig().getStringList("commands.on-success");
        if (commands.isEmpty()) return;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String command : commands) {
                try {
                    String processedCommand = command = command
                        .replace("{player}", playerName)
                        .replace("{amount}", String.valueOf(amount))
                        .replace("{points}", String.valueOf((int)points));
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
                    });
                    Thread.sleep(100);
                } catch (Exception e) {
                    plugin.getLogger().warning(messages.getMessage("custom-command-failed", "command", command));
                }
            }
        });
    }

    private void clearPendingRedeem(String orderNo) {
        // The redeem manager is called only for orders that are still held in the pending map.
        if (core.getPendingRedeemOrders().containsKey(orderNo)) {
            core.getRedeemCodeManager().clearPendingOrder(orderNo);
        }
    }
}
