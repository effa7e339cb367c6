// 替身：代替 Bukkit API 的 Cancellable，仅供构建与测试。
package org.bukkit.event;

/** 可取消的事件。 */
public interface Cancellable {
    /** 是否已取消。 */
    boolean isCancelled();

    /** 设是否取消。 */
    void setCancelled(boolean cancel);
}
