/*
 * Stand-in for the Paper API, written for this project: whoever runs a command (console, player,
 * command block). Messages arrive through adventure's Audience.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Someone who can run commands and receive messages. */
public interface CommandSender extends Audience {

    boolean hasPermission(String permission);

    String getName();
}
