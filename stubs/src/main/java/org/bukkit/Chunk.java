/*
 * Stand-in for the Paper API, written for this project: a 16x16 column of a world.
 */
package org.bukkit;

/** A loaded chunk. */
public interface Chunk {

    int getX();

    int getZ();

    World getWorld();
}
