/*
 * Stand-in for the Paper API, written for this project: a scheduled task.
 */
package org.bukkit.scheduler;

/** A task handed to the scheduler. */
public interface BukkitTask {

    /** Stops the task from running again (a run already under way finishes). */
    void cancel();

    boolean isCancelled();
}
