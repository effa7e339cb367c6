// 替身：代替 Bukkit API 的 PlayerCommandPreprocessEvent，仅供构建与测试。
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** 玩家命令执行前。 */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    /**
     * Final with no setter; Bukkit lets listeners change it via setMessage.
     */
    private final String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** 整行命令，含 '/'。 */
    public String getMessage() { return message; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    /** 本类的监听表。 */
    public static HandlerList getHandlerList() { return handlers; }
}
