/*
 * Stand-in for the Bukkit scheduler: synchronous tasks run on the server's main thread when a tick
 * comes due (20 ticks a second in real time, or stepped with "tick N"); asynchronous tasks run on
 * a thread pool.
 */
package capy.stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

class Scheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        public void cancel() {
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
        }
    }

    /**
     * There is no check that the plug-in is enabled; Bukkit's scheduler throws
     * IllegalPluginAccessException for a disabled plug-in.
     */
    private Task schedule(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, delay, period);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, whereas CraftBukkit runs the task only once
        // in that case.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        // This task never enters the task list, so cancelTasks does not reach it and only its own
        // cancel stops it before it starts; Bukkit's cancelTasks also cancels pending asynchronous
        // tasks.
        Task task = new Task(plugin, body, 0, -1);
        asyncRunning.incrementAndGet();
        async.execute(() -> {
            try {
                if (!task.cancelled) {
                    body.run();
                }
            } catch (Throwable t) {
                StandInServer.LOG.log(Level.WARNING, "Async task " + task.id + " of " + plugin.getName() + " failed", t);
            } finally {
                task.cancelled = true;
                asyncRunning.decrementAndGet();
            }
        });
        return task;
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.removeIf(task -> {
                if (task.owner == plugin) {
                    task.cancelled = true;
                }
                return task.cancelled;
            });
        }
    }

    long currentTick() {
        return currentTick;
    }

    /** Advances one tick on the main thread and runs the synchronous tasks that come due. */
    void tick() {
        currentTick++;
        List<Task> due;
        synchronized (tasks) {
            due = new ArrayList<>(tasks.stream().filter(task -> task.nextTick <= currentTick).toList());
            due.sort(Comparator.comparingLong((Task task) -> task.nextTick).thenComparingInt(task -> task.id));
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.nextTick = currentTick + task.period;
            } else {
                task.cancel();
            }
            try {
                task.body.run();
            } catch (Throwable t) {
                StandInServer.LOG.log(Level.WARNING, "Task " + task.id + " of " + task.owner.getName() + " failed", t);
            }
        }
    }

    /** Waits (up to ten seconds) until no asynchronous task is running. */
    void awaitAsync() {
        long end = System.currentTimeMillis() + 10_000;
        while (asyncRunning.get() > 0 && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void shutdown() {
        synchronized (tasks) {
            tasks.forEach(task -> task.cancelled = true);
            tasks.clear();
        }
        async.shutdownNow();
    }
}
