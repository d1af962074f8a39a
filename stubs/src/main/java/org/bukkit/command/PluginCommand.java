/*
 * Stand-in for the Paper API, written for this project: a command declared in a plug-in's
 * plugin.yml, with the executor and completer the plug-in sets.
 */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command owned by a plug-in. The stand-in server creates these from plugin.yml. */
public final class PluginCommand extends Command {

    private final Plugin plugin;
    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    public PluginCommand(String name, Plugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
