// 替身：代替 Bukkit API 的 BukkitRunnable，仅供构建与测试。
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** 能自己排程与取消的任务。 */
public abstract class BukkitRunnable implements Runnable {
    private volatile BukkitTask task;

    /** delay 刻后起每 period 刻异步跑。 */
    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        if (task != null) {
            throw new IllegalStateException("已排程");
        }
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
        return task;
    }

    /** 取消。 */
    public void cancel() { scheduled().cancel(); }

    /** 是否已取消。 */
    public boolean isCancelled() { return scheduled().isCancelled(); }

    private BukkitTask scheduled() {
        if (task == null) {
            throw new IllegalStateException("尚未排程");
        }
        return task;
    }
}
