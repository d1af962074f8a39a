/*
 * Keeps a rectangle of chunks loaded for a job. acquire requests each chunk asynchronously and
 * counts the loads still outstanding. Each completion adds a ticket for its chunk and lowers the
 * count, and ready reports when the count reaches zero. release removes every recorded ticket and
 * sets a flag that stops later completions from adding new ones. The held list, the pending count
 * and the released flag are shared between the completion callbacks and the caller.
 */
package dev.leo.skinstatues.statue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Asynchronously loads every chunk a job touches and registers a plugin chunk ticket on each one
 * until {@link #release()} is called.
 */
final class ChunkHold {

  private final Plugin plugin;
  private final World world;
  private final List<long[]> held = new ArrayList<>();
  private int pending;
  private boolean released;

  private ChunkHold(Plugin plugin, World world) {
    this.plugin = plugin;
    this.world = world;
  }

  /**
   * Starts loading the chunks covering an inclusive block-XZ rectangle. {@link #ready()} turns true once every load has completed.
   */
  static ChunkHold acquire(Plugin plugin, World world, int minX, int maxX, int minZ, int maxZ) {
    ChunkHold h = new ChunkHold(plugin, world);
    // Shifting right by 4 turns block coordinates into chunk coordinates, and the arithmetic shift
    // rounds negatives down: block X from -1 to 16 covers chunks -1, 0 and 1.
    for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
      for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
        final int x = cx, z = cz;
        h.pending++;
        world.getChunkAtAsync(x, z).whenComplete((chunk, error) -> {
          // Only ticket chunks that loaded and only while the hold is still active.
          if (error == null && !h.released) {
            world.addPluginChunkTicket(x, z, plugin);
            h.held.add(new long[] {x, z});
          }
          // A failed load leaves that chunk unticketed but still counts as done.
          h.pending--;
        });
      }
    }
    return h;
  }

  /** True once every requested chunk load has completed. */
  boolean ready() {
    return pending <= 0;
  }

  int chunks() {
    return held.size();
  }

  /** Drops every ticket; a load still in flight adds no ticket afterwards. Idempotent. */
  void release() {
    if (released) return;
    released = true;
    for (long[] c : held) world.removePluginChunkTicket((int) c[0], (int) c[1], plugin);
    held.clear();
  }
}
