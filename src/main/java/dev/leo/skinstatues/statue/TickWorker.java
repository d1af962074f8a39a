/*
 * Runs statue jobs one at a time on a one-tick repeating timer on the main thread. submit queues a
 * job and starts the timer if it is stopped. Each tick gives the current job a deadline and a
 * block budget, then starts further jobs while time remains, and the timer cancels itself when the
 * queue is empty. A job's start runs once, when it is taken from the queue, before its first step.
 */
package dev.leo.skinstatues.statue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.function.IntSupplier;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Changes the world a little each tick, so a statue grows in sight instead of freezing the server.
 *
 * <p>There is one queue; with {@link #MAX_QUEUE} jobs in it, it counts as full.
 *
 * <p>Not thread-safe: the methods are called from the main thread.
 */
public final class TickWorker {

  /** The most jobs that may wait. */
  public static final int MAX_QUEUE = 20;

  /**
   * Implementations must respect maxBlocks and the deadline themselves; the worker only chooses
   * when to call them.
   */
  public interface Job {

    /**
     * Does a little of the job.
     *
     * @param deadlineNanos when to stop
     * @param maxBlocks how many blocks this call may touch
     * @return {@code true} when the job is finished and is struck off
     */
    boolean step(long deadlineNanos, int maxBlocks);

    /** Stops the job and releases what it holds. */
    void cancel();

    /** Before the first step: for example, hold the chunks and open the journal. */
    default void start() {}

    int statueId();

    UUID requester();
  }

  private final Plugin plugin;
  private final IntSupplier blocksPerTick;
  private final IntSupplier msPerTick;

  private final Deque<Job> queue = new ArrayDeque<>();
  private Job current;
  private BukkitTask task;

  public TickWorker(Plugin plugin, IntSupplier blocksPerTick, IntSupplier msPerTick) {
    this.plugin = plugin;
    this.blocksPerTick = blocksPerTick;
    this.msPerTick = msPerTick;
  }

  /** Whether the queue is full. */
  public boolean full() {
    // Counts waiting jobs only, so up to 20 can wait while one more runs.
    return queue.size() >= MAX_QUEUE;
  }

  public int waiting() {
    return queue.size();
  }

  public void submit(Job job) {
    queue.add(job);
    if (task == null) {
      // First run after one tick, then every tick, until tick finds the queue empty.
      task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }
  }

  /**
   * One tick: jobs are advanced until the tick's time budget runs out.
   *
   * <p>The job itself keeps to the block count per call and to the deadline.
   */
  private void tick() {
    // For example, 5 ms gives a deadline 5,000,000 ns from now. Every job stepped in this tick
    // gets the full block budget, since it is never reduced.
    long deadline = System.nanoTime() + msPerTick.getAsInt() * 1_000_000L;
    int budget = blocksPerTick.getAsInt();

    // At least one step must run even if the budget is already spent: otherwise a job whose
    // deadline passed before it was taken would never finish.
    do {
      boolean done;
      try {
        if (current == null) {
          current = queue.poll();
          if (current == null) { // queue empty: the timer stops
            task.cancel();
            task = null;
            return;
          }
          // A start that throws is handled like a step that throws.
          current.start();
        }
        done = current.step(deadline, budget);
      } catch (RuntimeException e) {
        // The job broke; that is its own trouble, not the queue's: the others still get built.
        plugin.getLogger().severe("Statue #" + current.statueId() + " stopped by an error: " + e);
        // The failed job is cancelled and counted as done, so the loop moves on to the next one.
        current.cancel();
        done = true;
      }
      // An unfinished job ends the tick, so jobs behind it wait until it completes.
      if (!done) {
        return;
      }
      current = null;
    } while (System.nanoTime() < deadline);
  }

  /** The job of this statue, running or waiting, or {@code null}. */
  public Job find(int statueId) {
    if (current != null && current.statueId() == statueId) {
      return current;
    }
    for (Job j : queue) {
      if (j.statueId() == statueId) {
        return j;
      }
    }
    return null;
  }

  /** Cancels: a waiting job is removed, a running one stopped. {@code false} if there is none. */
  public boolean cancel(int statueId) {
    Job j = find(statueId);
    if (j == null) {
      return false;
    }
    if (j == current) {
      // current is cleared before cancel, so the job is never stepped again even if its cancel
      // throws.
      current = null;
    } else {
      queue.remove(j);
    }
    j.cancel();
    return true;
  }

  /** This requester's jobs: the current one and the waiting ones. */
  public List<Job> of(UUID requester) {
    List<Job> out = new ArrayList<>();
    if (current != null && current.requester().equals(requester)) {
      out.add(current);
    }
    for (Job j : queue) {
      if (j.requester().equals(requester)) {
        out.add(j);
      }
    }
    return out;
  }

  /** Stop: every job is cancelled and the queue is cleared. */
  public void shutdown() {
    // The timer stops first so no tick runs while the jobs are being cancelled.
    if (task != null) {
      task.cancel();
    }
    task = null;
    if (current != null) {
      current.cancel();
    }
    current = null;
    for (Job j : queue) {
      j.cancel();
    }
    queue.clear();
  }
}
