// 替身：代替 Bukkit API 的 BukkitScheduler，仅供构建与测试。
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** 调度器：每秒 20 刻；同步任务到刻时在主线程跑，异步任务在守护线程池上跑。 */
public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    /**
     * Advances only when tick() is called; unlike a running Bukkit server, no clock moves it
     * twenty times a second.
     */
    private volatile long tick;

    /** 下一刻在主线程跑。 */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }

    /** delay 刻后在主线程跑。 */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(new BukkitTask(ids.incrementAndGet(), plugin, task, true, tick + delay, 0));
    }

    /** 马上在线程池上跑。 */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask t = new BukkitTask(ids.incrementAndGet(), plugin, task, false, 0, 0);
        pool.execute(() -> run(t));
        return t;
    }

    /** delay 刻后起每 period 刻在线程池上跑一次。 */
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(new BukkitTask(ids.incrementAndGet(), plugin, task, false, tick + delay, Math.max(1, period)));
    }

    /** 取消某插件的全部任务。 */
    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) {
            if (t.owner == plugin) {
                t.cancel();
            }
        }
    }

    /** 替身专用：在主线程走一刻，跑到期的同步任务，启动到期的异步定时任务。 */
    public void tick() {
        long now = ++tick;
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) {
                if (t.due <= now) {
                    due.add(t);
                    t.due = t.period > 0 ? now + t.period : Long.MAX_VALUE;
                }
            }
            tasks.removeIf(t -> t.due == Long.MAX_VALUE);
        }
        for (BukkitTask t : due) {
            if (t.sync) {
                run(t);
            } else {
                pool.execute(() -> run(t));
            }
        }
    }

    private synchronized BukkitTask add(BukkitTask t) {
        tasks.add(t);
        return t;
    }

    private void run(BukkitTask t) {
        try {
            if (!t.isCancelled()) {
                t.task.run();
            }
        } catch (Throwable e) {
            t.owner.getLogger().log(Level.WARNING, "任务 #" + t.id + " 出错", e);
        }
    }
}
