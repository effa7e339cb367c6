/*
 * Records which cumulative tiers each player has reached, in a table keyed by player and tier, so
 * each pair is stored at most once.
 */
package app.dorvitix;

/**
 * 累计赞助档位记录：每名玩家每档只触发一次
 */
public final class TotalLevelsDAO {

    private final Database database;

    public TotalLevelsDAO(Database database) {
        this.database = database;
        database.update("CREATE TABLE IF NOT EXISTS total_levels (uuid TEXT NOT NULL, level INTEGER NOT NULL, "
                + "PRIMARY KEY (uuid, level))");
    }

    /**
     * 玩家是否已达成该档位
     */
    public boolean hasLevel(String uuid, int level) {
        return !database.query("SELECT 1 FROM total_levels WHERE uuid = ? AND level = ?", uuid, level).isEmpty();
    }

    /**
     * 记录玩家已达成该档位
     */
    public void addLevel(String uuid, int level) {
        // INSERT OR IGNORE makes a repeated pair a no-op instead of a key violation.
        database.update("INSERT OR IGNORE INTO total_levels (uuid, level) VALUES (?, ?)", uuid, level);
    }
}
