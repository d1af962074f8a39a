/*
 * Stand-in for the Paper server, written for this project: the scheduler. Main-thread tasks wait
 * in a thread-safe queue and run when the server ticks; asynchronous tasks each get a daemon
 * thread.
 */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** A tick-driven {@link BukkitScheduler}; {@link #tick()} is called on the main thread. */
public final class StandInScheduler implements BukkitScheduler {

    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    /** Main thread only. */
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicLong ticks = new AtomicLong();
    private final Logger log;

    StandInScheduler(Logger log) {
        this.log = log;
    }

    /** A scheduled task; period 0 runs once. */
    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        void run() {
            try {
                body.run();
            } catch (Throwable e) {
                log.log(Level.SEVERE, "A task of " + (plugin == null ? "the server" : plugin.getName())
                        + " threw an exception", e);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        checkEnabled(plugin);
        Task t = new Task(plugin, task, 0, 0);
        Thread th = new Thread(() -> {
            if (!t.cancelled) t.run();
        }, "StandIn-async");
        th.setDaemon(true);
        th.start();
        return t;
    }

    /** A disabled plug-in may not schedule (so a stopped server's plug-in cannot reach the next one). */
    private static void checkEnabled(Plugin plugin) {
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
        }
    }

    private Task schedule(Plugin plugin, Runnable body, long delay, long period) {
        checkEnabled(plugin);
        Task t = new Task(plugin, body, ticks.get() + Math.max(1, delay), period);
        incoming.add(t);
        return t;
    }

    /** Runs one tick: every main-thread task that is due. Tasks scheduled now wait for the next. */
    public void tick() {
        long now = ticks.incrementAndGet();
        for (Task t; (t = incoming.poll()) != null; ) tasks.add(t);
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task t = it.next();
            if (t.cancelled) {
                it.remove();
            } else if (t.due <= now) {
                t.run();
                if (t.period > 0 && !t.cancelled) t.due = now + t.period; else it.remove();
            }
        }
    }

    /** Cancels every main-thread task of a plug-in (when it is disabled). */
    void cancelTasks(Plugin plugin) {
        for (Task t : incoming) if (t.plugin == plugin) t.cancel();
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }
}
