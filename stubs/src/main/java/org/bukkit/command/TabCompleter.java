/*
 * Stand-in for the Paper API, written for this project: what completes a plug-in command.
 */
package org.bukkit.command;

import java.util.List;

/** Offers completions for the last argument of a command line. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
