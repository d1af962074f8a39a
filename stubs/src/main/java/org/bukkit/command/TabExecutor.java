/*
 * Stand-in for the Paper API, written for this project: an executor that also completes.
 */
package org.bukkit.command;

/** Both a {@link CommandExecutor} and a {@link TabCompleter}. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
