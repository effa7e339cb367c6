// 替身：代替 Bukkit API 的 BukkitTask，仅供构建与测试。
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** 已排的任务。 */
public final class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final boolean sync;
    final long period;
    long due;
    private volatile boolean cancelled;

    /**
     * Bukkit's isSync accessor is absent, and the sync flag stays package-private here.
     */
    BukkitTask(int id, Plugin owner, Runnable task, boolean sync, long due, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.sync = sync;
        this.due = due;
        this.period = period;
    }

    /** 编号。 */
    public int getTaskId() { return id; }

    /** 所属插件。 */
    public Plugin getOwner() { return owner; }

    /** 取消，此后不再运行。 */
    public void cancel() { cancelled = true; }

    /** 是否已取消。 */
    public boolean isCancelled() { return cancelled; }
}
