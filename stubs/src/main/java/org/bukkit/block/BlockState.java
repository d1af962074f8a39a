/*
 * Stand-in for the Paper API, written for this project: a captured state of a block.
 */
package org.bukkit.block;

import org.bukkit.Material;

/** The state of a block when it was captured. */
public interface BlockState {

    Material getType();
}
