/*
 * Stand-in for the Paper API, written for this project: the task scheduler. Tasks may be
 * scheduled from any thread.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread at server ticks, or on other threads. */
public interface BukkitScheduler {

    /** Runs the task on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task on the main thread after delay ticks, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs the task on another (daemon) thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
