/*
 * Stand-in for the Paper API, written for this project: the server interface the plug-in reaches
 * through Bukkit or Plugin.getServer(). Only the members the plug-in and the stand-in use.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** A running server: its worlds, players, console, scheduler and plug-in manager. */
public interface Server {

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    /** The loaded world of that name, or null. */
    World getWorld(String name);

    List<World> getWorlds();

    Collection<? extends Player> getOnlinePlayers();

    /** The online player with that id, or null. */
    Player getPlayer(UUID id);

    CommandSender getConsoleSender();

    /** Parses "minecraft:stone" (a "[...]" state suffix is ignored); unknown blocks throw IllegalArgumentException. */
    BlockData createBlockData(String data);
}
