/*
 * Stand-in for the Paper server, written for this project: an in-process server with one flat
 * world, a console, players that join on demand, a tick-driven scheduler and the plug-in declared
 * by plugin.yml on the class path. Tests drive it directly; Main runs it from a console.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The stand-in server. The thread that calls {@link #tick()} is the main thread. */
public final class StandInServer implements Server {

    private final Path runDir;
    private final Logger log = ConsoleLog.logger(null);
    private final StandInScheduler scheduler = new StandInScheduler(log);
    private final StandInWorld world = new StandInWorld("world", scheduler);
    private final StandInSender console = StandInSender.console();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    /** Command names (lower case) to commands. */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = this::disable;
    private JavaPlugin plugin;
    private boolean stopped;

    /** A server whose files (world.txt, plugins/) live in runDir; it becomes Bukkit's server. */
    public StandInServer(Path runDir) throws IOException {
        this.runDir = runDir;
        world.load(runDir.resolve("world.txt"));
        Bukkit.setServer(this);
    }

    /**
     * Loads the plug-in named by plugin.yml on the class path (name, main, commands), registers
     * its commands and enables it.
     */
    public JavaPlugin loadPlugin() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            yml = new Yaml(new SafeConstructor(new LoaderOptions()))
                    .load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin p = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> declared = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            for (Object k : cmds.keySet()) {
                PluginCommand c = new PluginCommand(String.valueOf(k), p);
                declared.put(c.getName().toLowerCase(Locale.ROOT), c);
            }
            commands.putAll(declared);
        }
        p.init(this, name, runDir.resolve("plugins").resolve(name).toFile(), declared);
        plugin = p;
        log.info("Enabling " + name);
        try {
            p.setEnabled(true);
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Error occurred while enabling " + name, e);
            disable(p);
        }
        return p;
    }

    private void disable(Plugin p) {
        if (!(p instanceof JavaPlugin jp) || !jp.isEnabled()) return;
        log.info("Disabling " + p.getName());
        try {
            jp.setEnabled(false);
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Error occurred while disabling " + p.getName(), e);
        }
        scheduler.cancelTasks(p);
    }

    /** Runs one server tick. */
    public void tick() {
        scheduler.tick();
    }

    /** Ticks (about 1 ms apart) until the condition holds or the time is up; the condition's last value. */
    public boolean tickUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() >= end) return false;
            tick();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
        return true;
    }

    /** Disables the plug-in and saves the world; only the first call does anything. */
    public void stop() throws IOException {
        if (stopped) return;
        stopped = true;
        if (plugin != null) disable(plugin);
        world.save(runDir.resolve("world.txt"));
        log.info("Saved the world");
    }

    /**
     * Runs a command line (a leading '/' is optional) as the sender. False when no such command
     * exists (the sender is told).
     */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = strip(line).split(" ");
        String label = parts[0];
        PluginCommand c = commands.get(label.toLowerCase(Locale.ROOT));
        if (c == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        if (!c.getPlugin().isEnabled()) {
            sender.sendMessage(Component.text("Cannot execute command '" + label + "' in plugin "
                    + c.getPlugin().getName() + " - plugin is disabled."));
            return true;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            CommandExecutor ex = c.getExecutor();
            if (ex != null) ex.onCommand(sender, c, label, args);
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + c.getPlugin().getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** The completions of a command line; a trailing space means an empty last argument. */
    public List<String> complete(CommandSender sender, String line) {
        String l = strip(line);
        int space = l.indexOf(' ');
        if (space < 0) {
            List<String> names = new ArrayList<>();
            commands.forEach((label, c) -> {
                if (label.startsWith(l.toLowerCase(Locale.ROOT))) names.add(label);
            });
            names.sort(null);
            return names;
        }
        String label = l.substring(0, space);
        PluginCommand c = commands.get(label.toLowerCase(Locale.ROOT));
        if (c == null || !c.getPlugin().isEnabled()) return List.of();
        String[] args = l.substring(space + 1).split(" ", -1);
        TabCompleter tc = c.getTabCompleter();
        try {
            List<String> out = tc == null ? null : tc.onTabComplete(sender, c, label, args);
            return out == null ? List.of() : out;
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Unhandled exception completing '" + line + "'", e);
            return List.of();
        }
    }

    private static String strip(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    /** The console sender. */
    public StandInSender console() {
        return console;
    }

    /** The online player of that name; on first use the player joins at spawn, as op. */
    public StandInPlayer player(String name) {
        synchronized (players) {
            return players.computeIfAbsent(name, n -> {
                StandInPlayer p = new StandInPlayer(n, world.getSpawnLocation());
                p.setOp(true);
                log.info(n + " joined the game");
                return p;
            });
        }
    }

    /** A command block at that block of the world. */
    public StandInSender.CommandBlock commandBlock(int x, int y, int z) {
        return new StandInSender.CommandBlock(world.getBlockAt(x, y, z));
    }

    /** The one world, "world". */
    public StandInWorld world() {
        return world;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BlockData createBlockData(String data) {
        int state = data.indexOf('[');
        String id = state < 0 ? data : data.substring(0, state);
        Material m = Material.matchMaterial(id);
        if (m == null) throw new IllegalArgumentException("Could not parse data: " + data);
        return m.createBlockData();
    }
}
