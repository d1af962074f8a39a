/*
 * Plugin entry point that prepares the data folder, loads the configuration and wires the skin,
 * link and statue services that other classes reach through the accessors at the end. Enabling
 * runs in a fixed order: missing default files are copied, reload builds messages and config, the
 * network clients and skin repository are created, and the statue store is read before Statues and
 * the command handler exist. If the store cannot be read, the method returns before statues or the
 * command handler are set, which is why onDisable checks statues for null. The config field is
 * volatile, so a thread reading config() sees the object written by the latest reload.
 */
package dev.leo.skinstatues;

import dev.leo.skinstatues.command.StatueCommand;
import dev.leo.skinstatues.config.Issues;
import dev.leo.skinstatues.config.LoadedConfig;
import dev.leo.skinstatues.config.Messages;
import dev.leo.skinstatues.skin.LinkClient;
import dev.leo.skinstatues.skin.MojangClient;
import dev.leo.skinstatues.skin.SkinRepository;
import dev.leo.skinstatues.statue.StatueStore;
import dev.leo.skinstatues.statue.Statues;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class SkinStatues extends JavaPlugin {

    /**
     * Default files copied from the JAR into the data folder when absent; reload expects all of
     * them to be there.
     */
    private static final List<String> FILES =
            List.of("config.yml", "messages.yml", "poses.yml", "palettes.yml", "block-colors.yml");
    /** The bundled sample skin (plus its sidecar and cape), written only on the very first install. */
    private static final List<String> EXAMPLE_SKINS =
            List.of("skins/Example.png", "skins/Example.yml", "skins/Example-cape.png");

    /**
     * Replaced as a whole by reload rather than mutated, and the previous value is handed to
     * LoadedConfig.load on the next reload (null on the first).
     */
    private volatile LoadedConfig config;
    private Messages messages;
    private SkinRepository skins;
    private LinkClient links;
    private Statues statues;

    @Override
    public void onEnable() {
        // Checked before anything creates skins/: the example skins go only to a first install.
        boolean firstSkins = !new File(getDataFolder(), "skins").exists();
        // Only missing files are saved, so a server owner's edited copies are never replaced;
        // saveResource with false also refuses to overwrite.
        for (String f : FILES) {
            if (!new File(getDataFolder(), f).exists()) saveResource(f, false);
        }
        // Uses the flag captured before the loop, because saving skins/Example.png creates skins/
        // and would otherwise hide a first install on the next start.
        if (firstSkins) {
            for (String f : EXAMPLE_SKINS)  saveResource(f, false);
        }
        reload(); // also warns about invalid entries

        // TEST-ONLY escape hatch: allows skin links pointing at local/private addresses, which is
        // normally refused. Turning it on logs a loud warning so it can't be enabled by accident.
        boolean localLinks = Boolean.getBoolean("skinstatues.test.localLinks");
        if (localLinks) getLogger().warning(
                "skinstatues.test.localLinks is set: skin links may point to local addresses (testing only)");
        // The test flag is passed through to the client, which decides whether local addresses are
        // allowed.
        links = new LinkClient(LinkClient.realHttp(), LinkClient.realResolver(), localLinks);
        // Skins placed by the staff live in skins/; downloaded ones are cached separately in cache/.
        skins = new SkinRepository(getDataFolder().toPath().resolve("skins"),
                                   getDataFolder().toPath().resolve("cache"),
                                   new MojangClient(MojangClient.realHttp()), links,
                                   Clock.systemUTC());

        // data/statues.yml is the source of truth for the statues. If it cannot be read, the
        // plugin disables itself instead of running on and later overwriting the file.
        StatueStore store = new StatueStore(getDataFolder().toPath().resolve("data"));
        try {
            // load returns how many statues were left mid-build; zero means a clean previous
            // shutdown.
            int interrupted = store.load();
            if (interrupted > 0) getLogger().warning(interrupted +
                    " statue(s) were still building at shutdown: marked as cancelled" +
                    " (use /statue remove to undo them)");
        } catch (Exception e) {
            getLogger().severe("Could not read data/statues.yml (" + e.getMessage()
                    + "): SkinStatues is disabled to protect your data");
            getServer().getPluginManager().disablePlugin(this);
            // Returning here keeps statues null and leaves the command handler unregistered, so
            // nothing can write to the store.
            return;
        }
        statues = new Statues(this, store);

        // getCommand returns null when the command is not declared in plugin.yml; the plugin then
        // runs without it instead of failing.
        PluginCommand cmd = getCommand("statue");
        if (cmd != null) {
            // One StatueCommand instance serves both execution and tab completion.
            var handler = new StatueCommand(this);
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }
    }

    @Override
    public void onDisable() {
        if (statues != null) statues.shutdown();
    }

    /** Reloads messages, config, poses and palettes. */
    public LoadedConfig reload() {
        // Messages gets both the editable file and the bundled copy from the JAR.
        messages = new Messages(new File(getDataFolder(), "messages.yml"),
                                getResource("messages.yml"));
        // checkBlock is passed as the validator for block ids, and the current config is passed
        // along with the fresh inputs.
        LoadedConfig cfg = LoadedConfig.load(getDataFolder(), builtinPoses(),
                SkinStatues::checkBlock, config);
        // Published before the report is logged, so the returned and stored config are the same
        // object.
        config = cfg;
        // Deployment report, so a non-functional config is visible without reading the files.
        for (Issues.Issue i : cfg.issues().all()) {
            // Only ERROR issues are logged as warnings; every other level is logged as info.
            if (i.level() == Issues.Level.ERROR) getLogger().warning("Config error: " + i);
            else getLogger().info("Config note: " + i);
        }
        if (cfg.settings().mojang())
            getLogger().info("network.mojang is on: skins not found in skins/ are downloaded from Mojang");
        if (cfg.settings().urls())
            getLogger().info("network.urls is on: /statue build accepts skin links" +
                    (cfg.settings().allowedHosts().isEmpty() ? " from any public site"
                            : " from " + String.join(", ", cfg.settings().allowedHosts())));
        return cfg;
    }

    /**
     * The built-in poses shipped inside the JAR, or {@code null} if they cannot be read.
     * A reference copy is also written to the data folder.
     */
    private ConfigurationSection builtinPoses() {
        // Single read: the in-memory YAML and the file written for reference come from
        // the same bytes.
        String text;
        try (InputStream in = getResource("builtin-poses.yml")) {
            // A missing resource is treated like an unreadable one: no built-in poses.
            if (in == null) return null;
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not read the built-in poses", e);
            return null;
        }
        // The file is written only if it does not exist, or differs from this version's
        // (then the data folder copy is outdated and would mislead whoever reads it).
        Path copy = getDataFolder().toPath().resolve("builtin-poses.yml");
        try {
            // The comparison is on the full text, so any change in the bundled file refreshes the
            // reference copy on the next reload.
            if (!Files.exists(copy) || !Files.readString(copy, StandardCharsets.UTF_8).equals(text)) {
                Files.createDirectories(copy.getParent());
                // Writing to a temporary sibling and moving it over the copy means the reference
                // file is never left half written; a failed atomic move throws IOException and is
                // only logged.
                Path tmp = copy.resolveSibling("builtin-poses.yml.tmp");
                Files.writeString(tmp, text, StandardCharsets.UTF_8);
                Files.move(tmp, copy, StandardCopyOption.REPLACE_EXISTING,
                           StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (IOException e) {
            getLogger().warning("Could not write builtin-poses.yml (reference copy): " + e.getMessage());
        }
        // Parsing uses the in-memory text, so a failure to write the copy above does not stop the
        // poses from loading.
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.loadFromString(text);
        } catch (InvalidConfigurationException e) {
            getLogger().log(Level.SEVERE, "The built-in poses are not valid YAML", e);
            return null;
        }
        return y;
    }

    /** Why a block cannot be used, or {@code null} if it is a solid, occluding block without gravity. */
    static String checkBlock(String id) {
        // Example: "sand" is a solid, occluding block but has gravity, so it returns "falls
        // (gravity)"; an id that matches nothing, or an item such as a non-block material, returns
        // "unknown block".
        Material m = Material.matchMaterial(id);
        if (m == null || !m.isBlock()) return "unknown block";
        if (!m.isSolid() || !m.isOccluding()) return "not a solid full block";
        if (m.hasGravity()) return "falls (gravity)";
        return null;
    }

    public LoadedConfig config()         { return config; }
    public Messages messages()           { return messages; }
    public SkinRepository skins()        { return skins; }
    public LinkClient links()            { return links; }
    public Statues statues()             { return statues; }
}
