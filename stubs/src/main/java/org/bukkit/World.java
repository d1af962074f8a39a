/*
 * Stand-in for the Paper API, written for this project: a world as the plug-in sees it (blocks,
 * height limits, spawn, border, asynchronous chunk loading and plug-in chunk tickets).
 */
package org.bukkit;

import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

/** A world of blocks. */
public interface World {

    String getName();

    /** The lowest block y (inclusive). */
    int getMinHeight();

    /** One above the highest block y. */
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    /** The y of the highest non-air block in that column. */
    int getHighestBlockYAt(int x, int z);

    Location getSpawnLocation();

    WorldBorder getWorldBorder();

    /** Loads a chunk; the future completes on the main thread. */
    CompletableFuture<Chunk> getChunkAtAsync(int chunkX, int chunkZ);

    /** Keeps a chunk loaded for a plug-in; false when it already held that ticket. */
    boolean addPluginChunkTicket(int chunkX, int chunkZ, Plugin plugin);

    /** Drops a plug-in's chunk ticket; false when it held none. */
    boolean removePluginChunkTicket(int chunkX, int chunkZ, Plugin plugin);
}
