/*
 * Stand-in for the Paper API, written for this project: a loaded plug-in.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plug-in as the server and other code see it. */
public interface Plugin {

    Server getServer();

    Logger getLogger();

    String getName();

    File getDataFolder();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
