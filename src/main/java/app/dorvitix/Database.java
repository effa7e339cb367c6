/*
 * Wraps one SQLite connection and runs parameterised updates and queries on it. Every public
 * method is synchronized on the instance, so the main thread and async tasks use the single
 * connection one call at a time. Failures are logged instead of thrown. A failed update changes
 * nothing, and a failed query returns only the rows read before the error, often none.
 */
package app.dorvitix;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQLite 存储（数据目录下的 data.db）
 * <p>
 * 所有语句都以参数传值；出错时记录日志，查询返回空结果
 * </p>
 */
public final class Database {

    private final Connection connection;
    private final Logger logger;

    public Database(File file, Logger logger) throws SQLException {
        try {
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL;
            // a missing driver is rethrown as an SQLException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("找不到 SQLite 驱动", e);
        }
        // Creates the data folder first, since SQLite creates the database file but not its parent
        // directories.
        file.getParentFile().mkdirs();
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        this.logger = logger;
    }

    /**
     * 执行更新语句
     *
     * @param sql 语句
     * @param params 参数
     */
    public synchronized void update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "数据库操作失败: " + sql, e);
        }
    }

    /**
     * 执行查询语句
     *
     * @param sql 语句
     * @param params 参数
     * @return 每行一个 列名 → 值 的映射
     */
    public synchronized List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            ResultSetMetaData meta = result.getMetaData();
            while (result.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                // JDBC columns are 1-based. Keys are column labels, so an alias such as AS amount
                // becomes the map key read by callers.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), result.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "数据库查询失败: " + sql, e);
        }
        return rows;
    }

    /**
     * 关闭连接
     */
    public synchronized void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "关闭数据库失败", e);
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // Binds params in order to placeholders 1..n; setObject lets the driver choose the SQL
        // type from each Java value.
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
