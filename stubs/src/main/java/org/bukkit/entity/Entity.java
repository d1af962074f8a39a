/*
 * Stand-in for the Paper API, written for this project: something in a world that can also run
 * commands.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** An entity with a position. */
public interface Entity extends CommandSender {

    /** A copy of the current position, with yaw and pitch. */
    Location getLocation();
}
