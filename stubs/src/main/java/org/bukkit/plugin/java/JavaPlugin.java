/*
 * Stand-in for the Paper API, written for this project: the base class of a plug-in's main class.
 * The stand-in server calls init before enabling it; resources come from the plug-in's class path.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

import standin.ConsoleLog;

/** A plug-in's main class extends this. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private volatile boolean enabled;

    /**
     * Called by the stand-in server before enabling: the server, the name from plugin.yml, the
     * data folder and the commands declared in plugin.yml (by lower-case name).
     */
    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = ConsoleLog.logger(name);
        this.commands = commands;
    }

    /** Enables or disables the plug-in, calling onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** A command declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** A resource from the plug-in's class path, or null when absent. */
    public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    /**
     * Copies a class path resource into the data folder, creating folders. An existing file is
     * kept unless replace is true; a missing resource throws IllegalArgumentException.
     */
    public void saveResource(String path, boolean replace) {
        String p = path.replace('\\', '/');
        try (InputStream in = getResource(p)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + p + "' cannot be found");
            }
            Path out = dataFolder.toPath().resolve(p);
            if (Files.exists(out) && !replace) {
                logger.warning("Could not save " + p + " to " + out + " because it already exists.");
                return;
            }
            Files.createDirectories(out.getParent());
            Files.write(out, in.readAllBytes());
        } catch (IOException e) {
            logger.severe("Could not save " + p + ": " + e);
        }
    }
}
