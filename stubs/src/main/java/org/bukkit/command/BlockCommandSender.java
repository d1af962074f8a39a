/*
 * Stand-in for the Paper API, written for this project: a command block running a command.
 */
package org.bukkit.command;

import org.bukkit.block.Block;

/** A command block as a command sender. */
public interface BlockCommandSender extends CommandSender {

    Block getBlock();
}
