/*
 * Stores payment orders in one SQLite table and answers totals and rankings from it. An order is
 * inserted with reported_at empty, and markReported stamps it once. Every amount query counts only
 * stamped rows, so unpaid orders never affect totals. Sums go through one helper that turns a
 * missing or NULL SUM into 0.
 */
package app.dorvitix;

import java.util.List;
import java.util.Map;

/**
 * 支付订单存储
 * <p>
 * 订单：订单号、UUID、玩家名、金额、渠道、创建时间、汇报时间（汇报前为空）；金额统计只计已汇报的订单
 * </p>
 */
public final class PaymentDAO {

    private final Database database;

    public PaymentDAO(Database database) {
        this.database = database;
        // Times are stored as epoch milliseconds.
        database.update("CREATE TABLE IF NOT EXISTS orders (order_no TEXT PRIMARY KEY, uuid TEXT NOT NULL, "
                + "name TEXT NOT NULL, amount REAL NOT NULL, channel TEXT NOT NULL, created_at INTEGER NOT NULL, "
                + "reported_at INTEGER)");
    }

    /**
     * 创建订单
     */
    public void createOrder(String orderNo, String uuid, String name, double amount, String channel) {
        database.update("INSERT INTO orders (order_no, uuid, name, amount, channel, created_at) VALUES (?, ?, ?, ?, ?, ?)",
                orderNo, uuid, name, amount, channel, System.currentTimeMillis());
    }

    /**
     * 标记订单已汇报（已支付），已汇报的订单不变
     */
    public void markReported(String orderNo) {
        // The IS NULL guard keeps the first timestamp, so marking twice never moves a payment into
        // a later window.
        database.update("UPDATE orders SET reported_at = ? WHERE order_no = ? AND reported_at IS NULL",
                System.currentTimeMillis(), orderNo);
    }

    /**
     * 获取订单
     *
     * @return uuid、name（String）与 amount（Double），不存在时为 null
     */
    public Map<String, Object> getOrder(String orderNo) {
        List<Map<String, Object>> rows = database.query(
                "SELECT uuid, name, amount FROM orders WHERE order_no = ?", orderNo);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 玩家的累计支付金额
     */
    public double getTotalAmount(String uuid) {
        return sum("SELECT SUM(amount) AS amount FROM orders WHERE reported_at IS NOT NULL AND uuid = ?", uuid);
    }

    /**
     * 全服累计支付金额
     */
    public double getTotalAmountAll() {
        return sum("SELECT SUM(amount) AS amount FROM orders WHERE reported_at IS NOT NULL");
    }

    /**
     * 玩家最近一段时间内的支付金额
     *
     * @param name 玩家名
     * @param timeRange 时间范围（毫秒）
     */
    public double getRecentAmount(String name, long timeRange) {
        // NULL reported_at fails the >= comparison, so only paid orders in the window count;
        // timeRange 86400000 covers the last 24 hours.
        return sum("SELECT SUM(amount) AS amount FROM orders WHERE reported_at >= ? AND name = ?",
                System.currentTimeMillis() - timeRange, name);
    }

    /**
     * 支付排行榜，金额从高到低
     *
     * @return 每行 name（String）与 amount（Double）
     */
    public List<Map<String, Object>> getTopPlayers(int limit) {
        // Grouping by UUID keeps a renamed player as one entry. MAX(name) picks the alphabetically
        // greatest name seen for that UUID.
        return database.query("SELECT MAX(name) AS name, SUM(amount) AS amount FROM orders "
                + "WHERE reported_at IS NOT NULL GROUP BY uuid ORDER BY SUM(amount) DESC LIMIT ?", limit);
    }

    /**
     * 按玩家名（不区分大小写）查找最近一笔订单的 UUID
     *
     * @return UUID，没有订单时为 null
     */
    public String findUuidByName(String name) {
        // NOCASE makes Steve and steve match; the newest order by creation time decides the UUID.
        List<Map<String, Object>> rows = database.query(
                "SELECT uuid FROM orders WHERE name = ? COLLATE NOCASE ORDER BY created_at DESC LIMIT 1", name);
        return rows.isEmpty() ? null : (String) rows.get(0).get("uuid");
    }

    private double sum(String sql, Object... params) {
        List<Map<String, Object>> rows = database.query(sql, params);
        Object value = rows.isEmpty() ? null : rows.get(0).get("amount");
        // SUM over no rows yields NULL, which becomes 0.0; Number accepts whichever numeric type
        // the driver returns.
        return value == null ? 0.0 : ((Number) value).doubleValue();
    }
}
