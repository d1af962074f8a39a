/*
 * Stand-in for the Paper API, written for this project: the state of a block entity (a chest).
 */
package org.bukkit.block;

/** The state of a block that carries a block entity, such as a chest. */
public interface TileState extends BlockState {
}
