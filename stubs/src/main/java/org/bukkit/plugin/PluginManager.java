/*
 * Stand-in for the Paper API, written for this project: the part of the plug-in manager the
 * plug-in calls.
 */
package org.bukkit.plugin;

/** Enables and disables plug-ins. */
public interface PluginManager {

    /** Calls onDisable once and marks the plug-in disabled; nothing when it already is. */
    void disablePlugin(Plugin plugin);
}
