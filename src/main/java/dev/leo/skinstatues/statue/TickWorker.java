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
 * Ставит мир по кусочку за тик — чтобы статуя росла на глазах, а не подвешивала сервер.
 *
 * <p>Очередь одна; когда в ней {@link #MAX_QUEUE} заданий, она считается заполненной.
 *
 * <p>Не потокобезопасен: методы зовутся с главного потока.
 */
public final class TickWorker {

  /** Наибольшее число ждущих заданий. */
  public static final int MAX_QUEUE = 20;

  /**
   * Implementations must respect maxBlocks and the deadline themselves; the worker only chooses
   * when to call them.
   */
  public interface Job {

    /**
     * Сделать чуть-чуть.
     *
     * @param deadlineNanos когда пора остановиться
     * @param maxBlocks сколько блоков можно тронуть за этот вызов
     * @return {@code true}, когда задание закончено и вычеркивается
     */
    boolean step(long deadlineNanos, int maxBlocks);

    /** Прекратить задание и отпустить то, что оно держит. */
    void cancel();

    /** Перед первым шагом: например, удержать чанки и открыть дневник. */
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

  /** Очередь заполнена? */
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
   * Один тик: продвигаем задания, пока не упрёмся в свой тайм-бюджет.
   *
   * <p>Число блоков за вызов и дедлайн задание соблюдает само.
   */
  private void tick() {
    // For example, 5 ms gives a deadline 5,000,000 ns from now. Every job stepped in this tick
    // gets the full block budget, since it is never reduced.
    long deadline = System.nanoTime() + msPerTick.getAsInt() * 1_000_000L;
    int budget = blocksPerTick.getAsInt();

    // Должен сработать хотя бы один step, даже если бюджет уже сгорел: иначе задание, чей
    // дедлайн истёк до того, как его взяли, не доедет никогда.
    do {
      boolean done;
      try {
        if (current == null) {
          current = queue.poll();
          if (current == null) { // очередь пуста — таймер останавливаем
            task.cancel();
            task = null;
            return;
          }
          // A start that throws is handled like a step that throws.
          current.start();
        }
        done = current.step(deadline, budget);
      } catch (RuntimeException e) {
        // Задание сломалось — это его беда, а не очереди: пусть остальные достроятся.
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

  /** Идёт или ждёт — или {@code null}. */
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

  /** Отменить: в очереди — убрать, в работе — прекратить. {@code false} — ничего такого нет. */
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

  /** Задания этого заказчика: текущее и ждущие. */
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

  /** Остановка: все задания отменяются, очередь очищается. */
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
