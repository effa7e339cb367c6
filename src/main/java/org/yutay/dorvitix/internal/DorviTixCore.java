/*
 * Central registry built once on enable. It publishes itself as the singleton, then creates
 * messages, the SQLite database with its two DAOs, the redeem manager, a lock manager chosen by
 * whether ProtocolLib is loaded, and the gateway channel. Other classes reach these parts through
 * getInstance, so construction order matters. Two concurrent maps are shared across commands and
 * scheduled tasks. Economy and command settings are read from config on each call, and Vault and
 * PlayerPoints are looked up on each call.
 */
package org.yutay.dorvitix.internal;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.yutay.dorvitix.Dorvitix;

import app.dorvitix.Database;
import app.dorvitix.GatewayPaymentChannel;
import app.dorvitix.InventoryRewardHandler;
import app.dorvitix.MapLockManager;
import app.dorvitix.MessageManager;
import app.dorvitix.PaymentChannel;
import app.dorvitix.PaymentDAO;
import app.dorvitix.RedeemCodeManager;
import app.dorvitix.RewardHandler;
import app.dorvitix.TotalLevelsDAO;

/**
 * 插件核心
 * <p>
 * 持有消息、存储、锁定管理器与支付渠道，并读取经济与命令配置
 * </p>
 */
public final class DorviTixCore {

    private static DorviTixCore instance;

    private final Dorvitix plugin;
    private final MessageManager messageManager;
    private final Database database;
    private final PaymentDAO paymentDAO;
    private final TotalLevelsDAO totalLevelsDAO;
    /**
     * ConcurrentHashMap permits access from async tasks and the main thread without external
     * locking.
     */
    private final Map<String, String> pendingRedeemOrders = new ConcurrentHashMap<>();
    private final RedeemCodeManager redeemCodeManager;
    private final Map<String, Integer> orderMapIdMap = new ConcurrentHashMap<>();
    private final RewardHandler lockManager;
    private final PaymentChannel paymentChannel;

    public DorviTixCore(Dorvitix plugin) {
        // 其余部件在构造时读取 getInstance()，因此最先设置
        instance = this;
        this.plugin = plugin;
        this.messageManager = new MessageManager(plugin);
        try {
            this.database = new Database(new File(plugin.getDataFolder(), "data.db"), plugin.getLogger());
            this.paymentDAO = new PaymentDAO(database);
            this.totalLevelsDAO = new TotalLevelsDAO(database);
        } catch (SQLException e) {
            // A database that cannot be opened aborts construction, so the plugin's core field is
            // never assigned.
            throw new IllegalStateException("无法打开数据库 data.db: " + e.getMessage(), e);
        }
        this.redeemCodeManager = new RedeemCodeManager(this);
        // ProtocolLib 只在找到该插件后才被触及
        this.lockManager = Bukkit.getPluginManager().getPlugin("ProtocolLib") != null
                ? new MapLockManager(plugin) : new InventoryRewardHandler();
        this.paymentChannel = new GatewayPaymentChannel(plugin, plugin.getConfig().getString("payment.channel", "微信支付"));
    }

    /**
     * 获取核心实例
     */
    public static DorviTixCore getInstance() {
        return instance;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public PaymentDAO getPaymentDAO() {
        return paymentDAO;
    }

    public TotalLevelsDAO getTotalLevelsDAO() {
        return totalLevelsDAO;
    }

    /**
     * 锁定管理器：有 ProtocolLib 时为地图锁定，否则为背包发放
     */
    public RewardHandler getLockManager() {
        return lockManager;
    }

    public RedeemCodeManager getRedeemCodeManager() {
        return redeemCodeManager;
    }

    /**
     * 待兑换的订单（订单号 → 兑换码）
     */
    public Map<String, String> getPendingRedeemOrders() {
        return pendingRedeemOrders;
    }

    /**
     * 订单号 → 二维码地图 ID
     */
    public Map<String, Integer> getOrderMapIdMap() {
        return orderMapIdMap;
    }

    public PaymentChannel getPaymentChannel() {
        return paymentChannel;
    }

    public boolean isEconomyEnabled() {
        return plugin.getConfig().getBoolean("economy.enabled", true);
    }

    /**
     * 经济类型：vault 或 playerpoints
     */
    public String getEconomyType() {
        // Lowercased so a config value such as Vault matches the lowercase names.
        return plugin.getConfig().getString("economy.type", "playerpoints").toLowerCase();
    }

    /**
     * 兑换比例：每支付 1 元获得的点数
     */
    public double getExchangeRate() {
        return plugin.getConfig().getDouble("economy.exchange-rate", 10.0);
    }

    public boolean isCommandsEnabled() {
        return plugin.getConfig().getBoolean("commands.enabled", true);
    }

    /**
     * Vault 经济服务，没有 Vault 时为 null
     */
    public Economy getVaultEconomy() {
        // Plugin presence is checked before the service registry is touched; with no registered
        // Economy provider the result is still null.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return null;
        }
        RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
        return provider == null ? null : provider.getProvider();
    }

    /**
     * PlayerPoints 接口，没有 PlayerPoints 时为 null
     */
    public PlayerPointsAPI getPlayerPointsAPI() {
        Plugin playerPoints = Bukkit.getPluginManager().getPlugin("PlayerPoints");
        // Resolved on each call, so the result follows whether PlayerPoints is currently loaded.
        return playerPoints == null ? null : ((PlayerPoints) playerPoints).getAPI();
    }

    /**
     * 关闭存储
     */
    public void close() {
        // After this, DAO calls fail on the closed connection and are only logged.
        database.close();
    }
}
