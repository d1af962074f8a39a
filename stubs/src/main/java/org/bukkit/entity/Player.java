/*
 * Stand-in for the Paper API, written for this project: an online player.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.block.Block;

/** An online player. */
public interface Player extends Entity {

    UUID getUniqueId();

    boolean isOp();

    void setOp(boolean op);

    /** The first non-air block along the view direction within that many blocks, or null. */
    Block getTargetBlockExact(int maxDistance);
}
