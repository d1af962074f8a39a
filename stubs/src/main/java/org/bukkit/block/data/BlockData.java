/*
 * Stand-in for the Paper API, written for this project: the data of a block (here only its
 * material, as there are no block states), equal by value.
 */
package org.bukkit.block.data;

import org.bukkit.Material;

/** What a block is; two equal block data values describe the same block. */
public interface BlockData {

    Material getMaterial();

    /** The textual form, e.g. "minecraft:stone". */
    String getAsString();
}
