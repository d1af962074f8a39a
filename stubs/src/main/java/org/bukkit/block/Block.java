/*
 * Stand-in for the Paper API, written for this project: one block position of a world.
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A block at a fixed position; reads and writes go to its world. */
public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    /** The corner of the block (x, y, z). */
    Location getLocation();

    Material getType();

    BlockData getBlockData();

    /** Replaces the block; there is no physics here, so applyPhysics changes nothing. */
    void setBlockData(BlockData data, boolean applyPhysics);

    /** A {@link TileState} for a block entity such as a chest, a plain {@link BlockState} otherwise. */
    BlockState getState(boolean useSnapshot);
}
