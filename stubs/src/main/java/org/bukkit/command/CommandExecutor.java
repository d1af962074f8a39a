/*
 * Stand-in for the Paper API, written for this project: what runs a plug-in command.
 */
package org.bukkit.command;

/** Runs a command; false asks the server to show the command's usage. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
