// 替身：代替 Bukkit API 的 PlayerEvent，仅供构建与测试。
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** 玩家事件基类。 */
public abstract class PlayerEvent extends Event {
    private final Player player;

    public PlayerEvent(Player player) { this.player = player; }

    /** 玩家。 */
    public Player getPlayer() { return player; }
}
