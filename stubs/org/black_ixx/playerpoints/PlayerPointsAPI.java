// 替身：代替 PlayerPoints 的 PlayerPointsAPI，点数只存在内存中，仅供构建与测试。
package org.black_ixx.playerpoints;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** 点券接口（替身）：按 UUID 记点数。 */
public final class PlayerPointsAPI {

    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    PlayerPointsAPI() {
    }

    /** 加点（须为正数），打印 [points] 名字或 UUID +N = 总数。 */
    public boolean give(UUID playerId, int amount) {
        if (playerId == null || amount <= 0) {
            return false;
        }
        int total = points.merge(playerId, amount, Integer::sum);
        Player online = Bukkit.getPlayer(playerId);
        String who = online != null ? online.getName() : playerId.toString();
        // Points live only in memory here, and each grant prints a line instead of being saved.
        standin.Output.line("[points] " + who + " +" + amount + " = " + total);
        return true;
    }

    /** 当前点数，没有记录时为 0。 */
    public int look(UUID playerId) {
        Integer total = points.get(playerId);
        return total == null ? 0 : total;
    }
}
