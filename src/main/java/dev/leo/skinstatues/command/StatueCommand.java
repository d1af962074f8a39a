/*
 * Routes the plugin's command to one handler per subcommand, after looking the lowercased first
 * argument up in a subcommand-to-permission table. Tab completion reads the same table, so
 * dispatch and completion always agree on what a sender may run. Build checks the name or link,
 * height, flags, pose and palette against the current configuration, then resolves a placement and
 * hands a request to plugin.statues(). Remove, cancel and info find statues by numeric id and
 * check ownership, and list pages the store newest first. Every handler stops at the first failure
 * and reports it through a message key.
 */
package dev.leo.skinstatues.command;

import dev.leo.skinstatues.SkinStatues;
import dev.leo.skinstatues.color.BlockPalette;
import dev.leo.skinstatues.config.Issues;
import dev.leo.skinstatues.config.LoadedConfig;
import dev.leo.skinstatues.config.Messages;
import dev.leo.skinstatues.config.PoseLoader;
import dev.leo.skinstatues.model.Pose;
import dev.leo.skinstatues.skin.MojangClient;
import dev.leo.skinstatues.skin.SkinException;
import dev.leo.skinstatues.skin.SkinLink;
import dev.leo.skinstatues.statue.StatueStore;
import dev.leo.skinstatues.statue.Statues;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/// The plugin's command dispatcher.
///
/// Every subcommand carries its own permission; the ones a sender may not run
/// stay out of [#visible] and out of tab completion. An unknown subcommand
/// answers the standard hint line, never a raw usage dump.
public final class StatueCommand implements TabExecutor {

    /**
     * Permission nodes. BUILD gates most subcommands, BUILD_URL must also be held to build from a
     * link, and OTHERS lets a player remove or cancel another player's statue.
     */
    private static final String BUILD = "skinstatues.build";
    private static final String BUILD_URL = "skinstatues.build.url";
    private static final String REMOVE = "skinstatues.remove";
    private static final String OTHERS = "skinstatues.remove.others";
    private static final String ADMIN = "skinstatues.admin";

    /**
     * Both dispatch and completion check this table first, so a subcommand with no entry here is
     * reported as unknown even if the switch below has a case for it. Map.ofEntries rejects
     * duplicate keys and gives no iteration order, which is why visible sorts its result.
     */
    private static final Map<String, String> SUBS = Map.ofEntries(
            Map.entry("build", BUILD),
            Map.entry("undo", BUILD),
            Map.entry("cancel", BUILD),
            Map.entry("list", BUILD),
            Map.entry("info", BUILD),
            Map.entry("poses", BUILD),
            Map.entry("palettes", BUILD),
            Map.entry("remove", REMOVE),
            Map.entry("reload", ADMIN),
            Map.entry("validate", ADMIN),
            Map.entry("selftest", ADMIN));

    /// Statues per page in the list subcommand.
    private static final int PAGE = 8;

    private final SkinStatues plugin;

    public StatueCommand(SkinStatues plugin) {
        this.plugin = plugin;
    }

    private Messages msg() {
        return plugin.messages();
    }

    @Override
    public boolean onCommand(
            CommandSender s, Command cmd, String label, String[] args) {
        // onCommand returns true on every path, so Bukkit never adds its own usage text after
        // these replies.
        if (args.length == 0) {
            s.sendMessage(msg().get("usage"));
            return true;
        }
        // Locale.ROOT keeps the lookup independent of the server's default locale, so "BUILD"
        // always matches "build".
        var sub = args[0].toLowerCase(Locale.ROOT);
        var perm = SUBS.get(sub);
        if (perm == null) {
            // The hint is drawn only from the subcommands this sender may run, so a suggestion
            // never names a hidden one.
            s.sendMessage(
                    msg().get("unknown-subcommand", "sub", args[0], "hint",
                            Issues.hint(sub, visible(s))));
            return true;
        }
        if (!s.hasPermission(perm)) {
            s.sendMessage(msg().get("no-permission"));
            return true;
        }
        switch (sub) {
            case "build" -> build(s, args);
            case "undo" -> undo(s);
            case "cancel" -> cancel(s, args);
            case "remove" -> remove(s, args);
            case "list" -> list(s, args);
            case "info" -> info(s, args);
            case "poses" -> poses(s);
            case "palettes" -> palettes(s);
            case "reload" -> reload(s);
            case "validate" -> validate(s, plugin.config());
            case "selftest" -> selftest(s);
            // This branch is reached only if SUBS gains a key that has no case here.
            default -> s.sendMessage(msg().get("usage"));
        }
        return true;
    }

    // ---- build -------------------------------------------------------------

    private void build(CommandSender s, String[] args) {
        // A build needs at least a name and a height. Flags are optional and start at index 3.
        if (args.length < 3) {
            s.sendMessage(msg().get("usage-build"));
            return;
        }
        var cfg = plugin.config();

        // 1. name or link — a link needs its own permission.
        String name = args[1];
        SkinLink link = null;
        // A link is checked before the player-name pattern, because a link would never match it.
        // Both the link permission and the urls setting must allow it.
        if (SkinLink.looksLike(name)) {
            if (!s.hasPermission(BUILD_URL)) {
                s.sendMessage(msg().get("no-permission"));
                return;
            }
            if (!cfg.settings().urls()) {
                s.sendMessage(msg().get("links-off"));
                return;
            }
            try {
                link = SkinLink.parse(name, plugin.links().localLinks());
            } catch (SkinException e) {
                s.sendMessage(msg().get(e.key(), e.args()));
                return;
            }
            // From here on the link's label stands in as the statue's name for messages and
            // storage.
            name = link.label();
        } else if (!MojangClient.NAME.matcher(name).matches()) {
            s.sendMessage(msg().get("invalid-name", "name", name));
            return;
        }

        // 2. height — validated before the flags are parsed.
        int height;
        try {
            height = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            // Text that is not a number becomes -1, so it goes through the same range check. The
            // message quotes the raw argument, not -1.
            height = -1;
        }
        int min = cfg.settings().minHeight();
        int max = cfg.settings().maxHeight();
        if (height < min || height > max) {
            s.sendMessage(msg().get("invalid-height", "height", args[2], "min", min, "max", max));
            return;
        }

        // 3. flags
        var parsed =
                BuildArgs.parse(args, 3, cfg.settings().overlay(), cfg.settings().cape());
        if (parsed.error() != null) {
            s.sendMessage(msg().get(parsed.error().key(), parsed.error().args()));
            return;
        }
        BuildArgs b = parsed.args();

        // 4. resolve pose and palette against the live configuration
        String pose = b.pose() != null ? b.pose() : cfg.defaultPose();
        String palette = b.palette() != null ? b.palette() : cfg.defaultPalette();
        Pose ps = cfg.poses().get(pose);
        if (ps == null) {
            s.sendMessage(msg().get("unknown-pose", "pose", pose, "hint",
                    Issues.hint(pose, cfg.poses().keySet())));
            return;
        }
        BlockPalette pal = cfg.palettes().get(palette);
        if (pal == null) {
            s.sendMessage(msg().get("unknown-palette", "palette", palette, "hint",
                    Issues.hint(palette, cfg.palettes().keySet())));
            return;
        }

        // 5. placement from the sender's position, or the explicit --at
        Statues.Target target = target(s, b, cfg.settings().offsetUp());
        // target has already told the sender why the placement failed.
        if (target == null) return;

        // 6. hand the run over
        plugin.statues().build(s, target, new Statues.Request(
                name, link, b.slim(), height, ps, pal, b.overlay(),
                link == null && b.cape()));
    }

    /// Where the statue stands. Without `--at` it stands at the sender's block,
    /// raised by the configured offset; with it, each coordinate is resolved
    /// against the sender's position (or zero for a console). A command block's
    /// position is the centre of its own block. A point outside the world
    /// border is refused. Null when the placement cannot be resolved (the
    /// sender is already told why).
    private Statues.Target target(CommandSender s, BuildArgs b, int offsetUp) {
        Location origin = null;
        if (s instanceof Entity e) {
            origin = e.getLocation();
        } else if (s instanceof BlockCommandSender bc) {
            // A block's location is its corner, so adding 0.5 on X and Z moves the origin to the
            // middle of the block.
            origin = bc.getBlock().getLocation().add(0.5, 0, 0.5);
        }

        World world;
        if (b.world() != null) {
            world = Bukkit.getWorld(b.world());
            if (world == null) {
                s.sendMessage(msg().get("unknown-world", "world", b.world(), "hint",
                        Issues.hint(b.world(),
                                Bukkit.getWorlds().stream().map(World::getName).toList())));
                return null;
            }
        } else {
            // A sender with no position and no --world falls back to the server's first loaded
            // world.
            world = origin != null ? origin.getWorld() : Bukkit.getWorlds().get(0);
        }

        // Yaw is snapped to the nearest quarter turn. For example, yaw -100 gives -1.11, which
        // rounds to -1, and floorMod(-1, 4) = 3, so the facing is 270. Yaw 44 rounds to 0. An
        // explicit --facing always wins, and a console gets 0.
        int facing = b.facing() != null
                ? b.facing()
                : origin != null ? Math.floorMod(Math.round(origin.getYaw() / 90f), 4) * 90 : 0;

        if (!b.hasAt()) {
            if (origin == null) {
                s.sendMessage(msg().get("console-needs-at"));
                return null;
            }
            // The block coordinates are the floored position. The configured offset raises only Y.
            return new Statues.Target(world, origin.getBlockX(),
                    origin.getBlockY() + offsetUp, origin.getBlockZ(), facing);
        }

        // Relative coordinates hang off the sender's position; a console has none.
        if (origin == null && b.relative()) {
            s.sendMessage(msg().get("console-relative"));
            return null;
        }
        BuildArgs.Coord[] c = b.at();
        // Each axis is resolved against the matching part of the origin, or against 0 when the
        // sender has no position. The relative case without an origin was refused above.
        int x = c[0].resolve(origin == null ? 0 : origin.getX());
        int y = c[1].resolve(origin == null ? 0 : origin.getY());
        int z = c[2].resolve(origin == null ? 0 : origin.getZ());

        // The border test uses the horizontal centre of the target block, matching the centring
        // used for command blocks.
        if (!world.getWorldBorder().isInside(new Location(world, x + 0.5, y, z + 0.5))) {
            s.sendMessage(msg().get("outside-border",
                    "x", x, "y", y, "z", z, "world", world.getName()));
            return null;
        }
        return new Statues.Target(world, x, y, z, facing);
    }

    // ---- undo · cancel -----------------------------------------------------

    private void undo(CommandSender s) {
        // A non-player sender is keyed by Statues.CONSOLE, so all consoles and command blocks
        // share one undo history. There is no ownership check, because the statue was built by
        // this same key.
        var last = plugin.statues().store().lastBy(
                s instanceof Player p ? p.getUniqueId() : Statues.CONSOLE);
        if (last == null) {
            s.sendMessage(msg().get("undo-none"));
            return;
        }
        plugin.statues().remove(s, last);
    }

    /// Cancels the pending build of the given statue, or else the sender's
    /// first queued job.
    private void cancel(CommandSender s, String[] args) {
        var w = plugin.statues().worker();
        // With an id, only that statue's pending build is cancelled, after the same ownership
        // check that remove uses.
        if (args.length >= 2) {
            var t = statue(s, args[1]);
            if (t == null || !mayTouch(s, t)) return;
            // A false result means the worker had nothing pending for that id.
            if (!w.cancel(t.id())) s.sendMessage(msg().get("nothing-to-cancel"));
            return;
        }
        UUID who = s instanceof Player p ? p.getUniqueId() : Statues.CONSOLE;
        var mine = w.of(who);
        if (mine.isEmpty()) {
            s.sendMessage(msg().get("nothing-to-cancel"));
            return;
        }
        // Without an id, the first entry the worker lists for this sender is cancelled, and only
        // that one.
        w.cancel(mine.get(0).statueId());
    }

    private void remove(CommandSender s, String[] args) {
        if (args.length < 2) {
            s.sendMessage(msg().get("usage-remove"));
            return;
        }
        var t = statue(s, args[1]);
        if (t == null) return;
        if (!mayTouch(s, t)) return;
        plugin.statues().remove(s, t);
    }

    /**
     * Only players are restricted: any other sender may touch every statue. A player needs to own
     * the statue or hold OTHERS.
     */
    private boolean mayTouch(CommandSender s, StatueStore.Statue t) {
        if (s instanceof Player p && !p.getUniqueId().equals(t.owner())
                && !s.hasPermission(OTHERS)) {
            s.sendMessage(msg().get("not-yours", "id", t.id(), "owner", t.ownerName()));
            return false;
        }
        return true;
    }

    private StatueStore.Statue statue(CommandSender s, String arg) {
        try {
            // Every '#' is stripped, not just a leading one, so "#12" resolves to 12. Text that
            // does not parse and an id that is not stored both end in the same not-found line.
            var t = plugin.statues().store().get(Integer.parseInt(arg.replace("#", "")));
            if (t != null) return t;
        } catch (NumberFormatException ignored) {
            // falls through to the not-found line
        }
        s.sendMessage(msg().get("not-found", "id", arg));
        return null;
    }

    // ---- list · info -------------------------------------------------------

    private void list(CommandSender s, String[] args) {
        var all = new ArrayList<>(plugin.statues().store().all());
        // Sorting by id in descending order puts the highest id first on page 1.
        all.sort(Comparator.comparingInt(StatueStore.Statue::id).reversed());

        if (all.isEmpty()) {
            s.sendMessage(msg().get("list-empty"));
            return;
        }
        // This is ceiling division: 17 statues gives (17 + 7) / 8 = 3 pages. The empty check above
        // keeps this from ever being 0.
        int pages = (all.size() + PAGE - 1) / PAGE;
        int page = 1;
        if (args.length >= 2) {
            try {
                // The requested page is clamped, so "0" shows page 1 and "99" shows page 3 of 3.
                // Text that is not a number keeps page 1.
                page = Math.max(1, Math.min(pages, Integer.parseInt(args[1])));
            } catch (NumberFormatException ignored) {
                // page 1
            }
        }
        s.sendMessage(msg().get("list-header",
                "count", all.size(), "page", page, "pages", pages));
        // For page 3 of 17 statues, this is subList(16, 17), which is a single line.
        for (var t : all.subList((page - 1) * PAGE, Math.min(all.size(), page * PAGE))) {
            s.sendMessage(msg().get("list-line",
                    "id", t.id(), "name", t.skin(), "height", t.height(), "pose", t.pose(),
                    "world", t.world(), "x", t.x(), "y", t.y(), "z", t.z(),
                    "owner", t.ownerName(),
                    "state", t.state().name().toLowerCase(Locale.ROOT)));
        }
    }

    private void info(CommandSender s, String[] args) {
        if (args.length < 2) {
            s.sendMessage(msg().get("usage-info"));
            return;
        }
        var t = statue(s, args[1]);
        if (t == null) return;
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. It formats
        // in the server's default time zone.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t.created()));
        s.sendMessage(msg().get("info",
                "id", t.id(), "name", t.skin(), "height", t.height(), "pose", t.pose(),
                "palette", t.palette(), "world", t.world(),
                "x", t.x(), "y", t.y(), "z", t.z(),
                "facing", facing(t.facing()), "owner", t.ownerName(), "date", when,
                "blocks", t.blocks(),
                "state", t.state().name().toLowerCase(Locale.ROOT)));
    }

    private static String facing(int yaw) {
        // floorMod brings negative yaws into range, so -90 becomes 270, which is east. Any value
        // that is not a quarter turn reads as south.
        return switch (Math.floorMod(yaw, 360)) {
            case 90 -> "west";
            case 180 -> "north";
            case 270 -> "east";
            default -> "south";
        };
    }

    // ---- poses · palettes --------------------------------------------------

    /// Built-in and custom poses are listed apart; a built-in pose that a
    /// custom file overrides is marked with `*`.
    private void poses(CommandSender s) {
        var cfg = plugin.config();
        var builtin = new ArrayList<String>();
        var custom = new ArrayList<String>();
        cfg.poses().keySet().forEach(n -> {
            // A pose with no recorded origin counts as custom.
            var o = cfg.poseOrigins().getOrDefault(n, PoseLoader.Origin.CUSTOM);
            if (o == PoseLoader.Origin.CUSTOM) custom.add(n);
            else builtin.add(o == PoseLoader.Origin.OVERRIDE ? n + "*" : n);
        });
        s.sendMessage(msg().get("poses",
                "builtin", String.join(", ", builtin),
                "custom", custom.isEmpty() ? "none" : String.join(", ", custom),
                "count", cfg.poses().size(),
                "list", String.join(", ", cfg.poses().keySet()),
                "default", cfg.defaultPose()));
    }

    private void palettes(CommandSender s) {
        var parts = new ArrayList<String>();
        // Each palette is shown with its entry count in parentheses, in the map's iteration order.
        plugin.config().palettes().forEach((n, p) ->
                parts.add(n + " (" + p.entries().size() + ")"));
        s.sendMessage(msg().get("palettes",
                "list", String.join(", ", parts),
                "default", plugin.config().defaultPalette()));
    }

    // ---- reload · validate · selftest --------------------------------------

    private void reload(CommandSender s) {
        // The config that reload returns is used here, so the counts and issues describe the
        // freshly loaded state.
        var cfg = plugin.reload();
        s.sendMessage(msg().get("reloaded",
                "poses", cfg.poses().size(),
                "palettes", cfg.palettes().size(),
                "errors", cfg.issues().errors(),
                "warnings", cfg.issues().warnings()));
        // The detailed issue lines follow only when the reload recorded any.
        if (!cfg.issues().all().isEmpty()) validate(s, cfg);
    }

    /// Reports the issues recorded for the given configuration, or a summary
    /// line when there are none.
    private void validate(CommandSender s, LoadedConfig cfg) {
        var all = cfg.issues().all();
        if (all.isEmpty()) {
            s.sendMessage(msg().get("validate-ok",
                    "poses", cfg.poses().size(),
                    "palettes", cfg.palettes().size(),
                    "blocks", cfg.catalog() == null ? 0 : cfg.catalog().colors().size()));
            return;
        }
        s.sendMessage(msg().get("validate-header",
                "errors", cfg.issues().errors(), "warnings", cfg.issues().warnings()));
        for (var i : all) {
            s.sendMessage(msg().get(
                    i.level() == Issues.Level.ERROR ? "validate-error" : "validate-warning",
                    "issue", i.toString()));
        }
    }

    private void selftest(CommandSender s) {
        // The self-test uses the default palette. It fails early when that name is not among the
        // loaded palettes.
        var pal = plugin.config().palettes().get(plugin.config().defaultPalette());
        if (pal == null) {
            s.sendMessage(msg().get("selftest-fail", "reason", "no palette is loaded"));
            return;
        }
        plugin.statues().selftest(s, pal);
    }

    // ---- tab completion ----------------------------------------------------

    /// The subcommands this sender may see (completion never offers a command
    /// the sender cannot run).
    private List<String> visible(CommandSender s) {
        var out = new ArrayList<String>();
        // Sorting matters because SUBS has no iteration order. Without it, completions and hints
        // could come out in a different order each time.
        SUBS.forEach((sub, perm) -> {
            if (s.hasPermission(perm)) out.add(sub);
        });
        out.sort(null);
        return out;
    }

    @Override
    public List<String> onTabComplete(
            CommandSender s, Command cmd, String label, String[] args) {
        // The first argument completes from the permitted subcommands only.
        if (args.length == 1) return starting(visible(s), args[0]);
        var sub = args[0].toLowerCase(Locale.ROOT);
        var perm = SUBS.get(sub);
        // A subcommand the sender cannot run gets no completions at all.
        if (perm == null || !s.hasPermission(perm)) return List.of();
        var cfg = plugin.config();

        switch (sub) {
            case "build" -> {
                if (args.length == 2) {
                    var names = new ArrayList<String>();
                    for (var p : Bukkit.getOnlinePlayers()) names.add(p.getName());
                    names.add("Example");
                    if (cfg.settings().urls() && s.hasPermission(BUILD_URL)) {
                        names.add("https://");
                    }
                    return starting(names, args[1]);
                }
                if (args.length == 3) {
                    // These heights are fixed suggestions and are not filtered by the configured
                    // minimum and maximum.
                    return starting(List.of("16", "32", "64", "128"), args[2]);
                }
                // A flag takes a value; complete the value by what the flag wants.
                String last = args[args.length - 1];
                String prev = args[args.length - 2];
                // When the previous token is a flag that takes a value, the current token is
                // completed from that flag's domain.
                if ("--palette".equalsIgnoreCase(prev)) {
                    return starting(new ArrayList<>(cfg.palettes().keySet()), last);
                }
                if ("--facing".equalsIgnoreCase(prev)) {
                    return starting(BuildArgs.FACINGS, last);
                }
                if ("--world".equalsIgnoreCase(prev)) {
                    var worlds = new ArrayList<String>();
                    for (var w : Bukkit.getWorlds()) worlds.add(w.getName());
                    return starting(worlds, last);
                }
                // --at takes three coordinates: offer `~` and, for a player, the
                // matching coordinate above the targeted block (or of the player).
                for (int k = 0; k < 3; k++) {
                    // k counts the coordinates already typed after --at. For "build Steve 32 --at
                    // ~ " the args are [build, Steve, 32, --at, ~, ""], and --at is found at k =
                    // 1, so the Y coordinate is suggested. Requiring at >= 3 keeps the name and
                    // height slots from being read as --at.
                    int at = args.length - 2 - k;
                    if (at >= 3 && "--at".equalsIgnoreCase(args[at])) {
                        var opts = new ArrayList<>(List.of("~"));
                        if (s instanceof Player p) {
                            // The suggested coordinate is taken from the block above the one the
                            // player is looking at within 8 blocks, or from the player's own
                            // position if none is targeted.
                            var t = p.getTargetBlockExact(8);
                            var l = t != null ? t.getLocation().add(0, 1, 0) : p.getLocation();
                            opts.add(String.valueOf(
                                    k == 0 ? l.getBlockX() : k == 1 ? l.getBlockY() : l.getBlockZ()));
                        }
                        return starting(opts, last);
                    }
                }
                var opts = new ArrayList<>(BuildArgs.FLAGS);
                // Pose names are offered only in the first slot after the height, next to the
                // flags.
                if (args.length == 4) opts.addAll(cfg.poses().keySet());
                return starting(opts, last);
            }
            case "remove", "info", "cancel" -> {
                var ids = new ArrayList<String>();
                // Ids come from every stored statue, not just the sender's own. Ownership is
                // checked only when the command runs.
                for (var t : plugin.statues().store().all()) ids.add(String.valueOf(t.id()));
                return args.length == 2 ? starting(ids, args[1]) : List.of();
            }
            default -> {
                return List.of();
            }
        }
    }

    /**
     * Matching ignores case but returns each option in its original spelling. An empty prefix
     * returns every option.
     */
    private static List<String> starting(List<String> options, String prefix) {
        String p = prefix.toLowerCase(Locale.ROOT);
        var out = new ArrayList<String>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        }
        return out;
    }
}
