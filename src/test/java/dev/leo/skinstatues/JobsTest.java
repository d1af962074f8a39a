/*
 * Every job of the plug-in, run the way a server owner runs it: SkinStatues enabled in the
 * stand-in server, commands typed by the console, players and a command block, ticks driven by
 * hand, and the world, the messages and the data folder read back.
 */
package dev.leo.skinstatues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MojangStandIn;
import standin.StandInPlayer;
import standin.StandInSender;
import standin.StandInServer;
import standin.StandInWorld;

/**
 * Each test starts the plugin on a fresh server rooted in its own temporary folder, types
 * commands, drives ticks and then checks the answers, the world's blocks and the files in the data
 * folder; a test may stop and start again on the same folder to act as a server restart.
 */
class JobsTest {

    /**
     * JUnit gives each test an empty folder, so the first start always finds no data folder and
     * copies the defaults into it.
     */
    @TempDir
    Path run;

    private StandInServer server;
    private JavaPlugin plugin;

    /**
     * Both fields are reassigned on every call, so after a restart plugin.isEnabled() and every
     * later command refer to the newest server.
     */
    private void start() throws Exception {
        server = new StandInServer(run);
        plugin = server.loadPlugin();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        // System properties are shared by the whole JVM, so a Mojang address or the local-link
        // switch set by one test would otherwise reach the MojangClient and link checks built in
        // the next.
        System.clearProperty("skinstatues.test.mojang");
        System.clearProperty("skinstatues.test.localLinks");
    }

    /**
     * The plugin's data folder sits at plugins/SkinStatues under the run folder.
     */
    private Path data(String file) {
        return run.resolve("plugins/SkinStatues").resolve(file);
    }

    /** Runs a command and ticks until the sender has been told {@code until}; all it was told. */
    private String say(StandInSender sender, String line, String until) {
        // Clearing first makes sure that the expected text comes from this command's answers and
        // not from an earlier one.
        sender.clearMessages();
        server.dispatch(sender, line);
        // The wait is cut off at the given limit; the assertion after it then fails with
        // everything the sender was told, built only when it fails.
        server.tickUntil(() -> String.join("\n", sender.messages()).contains(until), 20_000);
        String all = String.join("\n", sender.messages());
        assertTrue(all.contains(until), () -> "'" + line + "' answered: " + all);
        return all;
    }

    /** Edits config.yml and reloads it. */
    private void config(String from, String to) throws Exception {
        // This is a plain text replacement, so from must match the default config.yml exactly;
        // otherwise the file stays as it was and the reload still answers "Reloaded".
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace(from, to));
        say(server.console(), "statue reload", "Reloaded");
    }

    @Test
    void enableCopiesTheDefaultsOnceReportsAndProtectsAnUnreadableIndex() throws Exception {
        start();
        for (String f : List.of("config.yml", "messages.yml", "poses.yml", "palettes.yml", "block-colors.yml",
                "builtin-poses.yml", "skins/Example.png", "skins/Example.yml", "skins/Example-cape.png")) {
            assertTrue(Files.exists(data(f)), f);
        }
        // These counts belong to the copied default files; a change to the bundled poses, palettes
        // or block colours changes this line.
        say(server.console(), "statue validate", "All files are fine: 7 poses, 4 palettes, 49 blocks");
        server.stop();

        // Deleting the example skin checks that a second start does not copy the defaults again,
        // while the broken config and an index holding a statue left in state BUILDING are checked
        // below.
        Files.delete(data("skins/Example.png"));
        Files.writeString(data("config.yml"), "max_height: 5000\n");
        Files.createDirectories(data("data"));
        Files.writeString(data("data/statues.yml"), "next_id: 2\nstatues:\n  '1': {skin: Example, height: 16,"
                + " pose: standing, palette: all, world: world, x: 0, y: 64, z: 0, facing: 0, owner_name: Console,"
                + " created: 0, blocks: 10, state: BUILDING}\n");
        start();
        assertFalse(Files.exists(data("skins/Example.png")), "the example skin comes only with a first install");
        // A statue that was still building when the server stopped is reported as cancelled after
        // the restart.
        assertTrue(say(server.console(), "statue info 1", "Statue #1").endsWith("cancelled"));
        // The issue is shown as file (key): message, the form Issue.toString builds.
        say(server.console(), "statue validate", "config.yml (max_height): 5000 is out of range (1..4096)");
        server.stop();

        // An index that cannot be read must disable the plugin and be left untouched, byte for
        // byte, instead of being overwritten with an empty list.
        Files.writeString(data("data/statues.yml"), "statues: [unclosed");
        start();
        assertFalse(plugin.isEnabled());
        say(server.console(), "statue list", "plugin is disabled");
        assertEquals("statues: [unclosed", Files.readString(data("data/statues.yml")));
    }

    @Test
    void consoleBuildsKeepsContainersAndRemoveRestoresTheTerrain() throws Exception {
        start();
        StandInWorld w = server.world();
        // The chest stands inside the statue's space, so the build must keep it rather than
        // replace it.
        w.set(9, 62, 10, Material.CHEST);
        String out = say(server.console(), "statue build Example 16 --at 10 62 10", "is done");
        assertTrue(out.contains("Statue #1 of Example (skin from skins/Example.png): "), out);
        assertTrue(out.contains("1 container block(s) were in the way and kept."), out);
        assertEquals(Material.CHEST, w.type(9, 62, 10));
        assertTrue(w.changedBlocks() > 200);
        // No chunk tickets may stay held by the plugin once a build is over.
        assertEquals(0, w.pluginChunkTickets());

        StandInPlayer alex = server.player("Alex");
        alex.setOp(false);
        alex.grant("skinstatues.remove");
        // Alex may remove statues but is not an op and does not own #1, so the request is refused.
        say(alex, "statue remove 1", "Statue #1 belongs to Console.");
        say(server.console(), "statue remove 2", "There is no statue 2.");
        // This dispatch does not wait, so the next remove finds #1 still being removed and also
        // reports that no block was changed since the build.
        server.dispatch(server.console(), "statue remove #1");
        out = say(server.console(), "statue remove 1", "blocks restored");
        assertTrue(out.contains("Statue #1 is already being removed.") && out.contains("0 changed since"), out);
        // After removal one changed block is left, and the stone at 10 63 10 is back.
        assertEquals(1, w.changedBlocks());
        assertEquals(Material.STONE, w.type(10, 63, 10));
        assertEquals(0, w.pluginChunkTickets());
        say(server.console(), "statue list", "There are no statues yet.");
        // The journal file goes away only some time after the answer, so the test waits for it.
        assertTrue(server.tickUntil(() -> !Files.exists(data("data/statues/1.journal")), 5000));
    }

    @Test
    void playerBuildsAtTheirFeetWithProgressCancelsAndUndoes() throws Exception {
        start();
        // With 5 blocks per tick the builds last long enough for progress bars and a cancel
        // part-way through.
        config("blocks_per_tick: 4000", "blocks_per_tick: 5");
        StandInPlayer steve = server.player("Steve");
        // A yaw of 90 makes the statue face west, which the info line checks.
        steve.setLocation(new Location(server.world(), 0.5, 64, 0.5, 90, 0));
        say(steve, "statue build Example 16", "Statue #1 of Example");
        // ~ ~ ~30 is relative to the player's feet at 0.5 64 0.5, giving the position 0 64 30 that
        // info reports.
        say(steve, "statue build Example 8 walking --at ~ ~ ~30", "Statue #2 of Example");
        assertTrue(server.tickUntil(() -> !steve.actionBars().isEmpty(), 10_000));
        assertTrue(steve.actionBars().get(0).startsWith("Statue #1: "), steve.actionBars().toString());

        // Cancel without an id stops the player's running build, #1; asking again for 1 then finds
        // nothing to cancel.
        say(steve, "statue cancel", "Build of statue #1 cancelled after");
        say(steve, "statue cancel 1", "There is no build of yours to cancel.");
        String info = say(steve, "statue info 1", "Statue #1");
        assertTrue(info.contains("at world 0 66 0 facing west") && info.endsWith("cancelled"), info);
        assertTrue(server.tickUntil(() -> steve.messages().toString().contains("Statue #2 of Example is done"), 20_000));
        assertTrue(say(steve, "statue info 2", "Statue #2").contains("pose walking, palette all, at world 0 64 30"));

        // Undo removes the newest statue first, and once both are gone no changed block is left.
        say(steve, "statue undo", "Statue #2 removed");
        say(steve, "statue undo", "Statue #1 removed");
        say(steve, "statue undo", "You have no statue to undo.");
        assertEquals(0, server.world().changedBlocks());
    }

    @Test
    void buildFlagsAndPlacementRules() throws Exception {
        start();
        StandInSender console = server.console();
        StandInSender.CommandBlock block = server.commandBlock(0, 64, 30);
        console.clearMessages();
        // The command block stands at 0 64 30, so ~ ~1 ~ places the statue at 0 65 30.
        say(block, "statue build Example 8 waving --at ~ ~1 ~ --facing north --palette wool --no-overlay --slim",
                "Loading the skin of Example");
        // What happens later goes to the console, which command blocks share their statues with.
        assertTrue(server.tickUntil(() -> console.messages().toString().contains("is done"), 20_000));
        String info = say(console, "statue info 1", "Statue #1");
        assertTrue(info.contains("pose waving, palette wool, at world 0 65 30 facing north"), info);
        // The box reaches 8 blocks around the statue on each side and 10 blocks up, and with the
        // wool palette every block in it must be air or wool.
        for (int x = -8; x <= 8; x++) {
            for (int y = 65; y < 75; y++) {
                for (int z = 22; z <= 38; z++) {
                    Material m = server.world().type(x, y, z);
                    assertTrue(m == Material.AIR || m.name().endsWith("_WOOL"), m + " at " + x + " " + y + " " + z);
                }
            }
        }
        // The cape adds blocks; --no-cape leaves them out.
        int with = Integer.parseInt(say(console, "statue build Example 16 --at 40 64 0", "is done")
                .replaceAll("(?s).*: (\\d+) blocks, .*", "$1"));
        // This build uses another place, x 80, so the two statues do not overlap and the counts
        // stay separate.
        int without = Integer.parseInt(say(console, "statue build Example 16 --at 80 64 0 --no-cape --classic", "is done")
                .replaceAll("(?s).*: (\\d+) blocks, .*", "$1"));
        assertTrue(with > without, with + " vs " + without);

        say(console, "statue build Example 16", "From the console, say where: --at <x> <y> <z>.");
        say(console, "statue build Example 16 --at ~ 64 0", "The console has no position");
        // The hints follow Issues.hint: "wrld" has 4 letters, so the limit is max(1, 4/3) + 1 = 2,
        // and "world" at one edit falls below it.
        say(console, "statue build Example 16 --at 0 64 0 --world wrld", "Unknown world 'wrld' (did you mean 'world'?).");
        // "wol" has a limit of max(1, 1) + 1 = 2, and "wool" is one insertion away.
        say(console, "statue build Example 16 --at 0 64 0 --palette wol", "Unknown palette 'wol' (did you mean 'wool'?)");
        // "wavng" has 5 letters, giving a limit of 2; "waving" is one insertion away and is named.
        say(console, "statue build Example 16 --at 0 64 0 wavng", "Unknown pose 'wavng' (did you mean 'waving'?)");
        say(console, "statue build Example 7 --at 0 64 0", "Height '7' must be a whole number from 8 to 128.");
        // "Ex" has two characters, fewer than the three a player name needs.
        say(console, "statue build Ex 16 --at 0 64 0", "'Ex' is not a player name");
        say(console, "statue build Nobody 16 --at 0 64 0", "No skin was found for 'Nobody'.");
        say(console, "statue build Example 16 --at 0 310 0", "does not fit in the world here; at most 10 fits.");
        // A border of size 100 puts x 500 far outside it.
        server.world().getWorldBorder().setSize(100);
        say(console, "statue build Example 16 --at 500 64 0", "500 64 0 is outside the world border of world.");
        config("max_blocks: 400000", "max_blocks: 10");
        say(console, "statue build Example 16 --at 0 64 0", "the limit is 10.");
    }

    @Test
    void buildsByMojangNameAndByLink(@TempDir Path mojang) throws Exception {
        // The bundled example skin serves as Alex's skin, its sidecar marks slim arms, and
        // Broken.png holds text so that decoding it fails.
        Path example = Path.of("src/main/resources/skins/Example.png");
        Files.copy(example, mojang.resolve("Alex.png"));
        Files.writeString(mojang.resolve("Alex.yml"), "slim: true\n");
        Files.writeString(mojang.resolve("Broken.png"), "not a picture");
        MojangStandIn m = MojangStandIn.start(0, mojang);
        try {
            // Both properties must be set before start, since MojangClient reads its base address
            // when it is constructed.
            System.setProperty("skinstatues.test.mojang", m.base());
            System.setProperty("skinstatues.test.localLinks", "true");
            start();
            StandInSender console = server.console();
            // Mojang downloads are off by default, so a name with no file in skins/ is not found.
            say(console, "statue build Alex 16 --at 0 64 40", "No skin was found for 'Alex'.");
            config("mojang: false", "mojang: true");
            assertTrue(say(console, "statue build Alex 16 --at 0 64 40", "is done").contains("(skin from Mojang)"));
            // The lower-case name hits the cache because SkinRepository.load keys the cache by the
            // lower-cased name.
            assertTrue(say(console, "statue build alex 16 --at 0 64 60", "is done").contains("(skin from cache)"));
            say(console, "statue build Nobody 16 --at 0 64 0", "Mojang knows no player named 'Nobody'.");

            String link = m.base() + "/textures/Alex.png";
            say(console, "statue build " + link + " 16 --at 0 64 80", "Skin links are turned off");
            config("urls: false", "urls: true");
            // The statue is named after the link's file name, Alex.png without its extension, and
            // the host is given as the source; it is #3 after the two earlier builds.
            assertTrue(say(console, "statue build " + link + " 16 --at 0 64 80", "is done")
                    .contains("Statue #3 of Alex (skin from 127.0.0.1)"));
            say(console, "statue build " + m.base() + "/textures/Broken.png 16 --at 0 64 0", "is not a PNG image");
            say(console, "statue build " + m.base() + "/textures/None.png 16 --at 0 64 0",
                    "Could not get the skin from 127.0.0.1: HTTP 404 from 127.0.0.1.");
            StandInPlayer guest = server.player("Guest");
            guest.setOp(false);
            guest.grant("skinstatues.build");
            say(guest, "statue build " + link + " 16", "You don't have permission");
            config("allowed_hosts: []", "allowed_hosts: [\"example.com\"]");
            say(console, "statue build " + m.base() + "/textures/Other.png 16 --at 0 64 0",
                    "Skins may not come from 127.0.0.1; allowed sites: example.com.");
        } finally {
            m.stop();
        }
    }

    @Test
    void listingPosesPalettesReloadValidateAndSelftest() throws Exception {
        start();
        StandInSender console = server.console();
        say(console, "statue list", "There are no statues yet.");
        say(console, "statue build Example 8 --at 0 64 0", "is done");
        String list = say(console, "statue list 5", "#1");
        // With no page given, the list shows its first page.
        assertTrue(list.contains("1 statue(s), page 1 of 1:\n#1 Example 8 blocks, standing, world 0 64 0, by Console (done)"),
                list);
        say(console, "statue info x", "There is no statue x.");
        say(console, "statue palettes", "Palettes: all (49), wool (16), concrete (16), terracotta (17) (default all)");

        // fighting is a new pose, waving replaces the built-in one, and broken extends a pose that
        // does not exist.
        Files.writeString(data("poses.yml"), "fighting: { extends: standing, right_arm: { pitch: 45 } }\n"
                + "waving: { right_arm: { roll: 90 } }\nbroken: { extends: nothing }\n");
        String reload = say(console, "statue reload", "Reloaded");
        // 8 poses are the 7 built-in ones plus fighting; broken is dropped and gives the one
        // error.
        assertTrue(reload.contains("Reloaded: 8 poses, 4 palettes, 1 error(s), 0 warning(s).")
                && reload.contains("error: poses.yml (broken.extends): there is no pose 'nothing'"), reload);
        say(console, "statue poses", "8 poses (default standing). Built in: standing, waving*, waving_left, walking,"
                + " running, pointing, cheering. Custom: fighting");

        String test = say(console, "statue selftest", "Self-test");
        // The self-test builds at 24 62 24 and removes its statue, leaving air above and stone
        // below.
        assertTrue(test.contains("Self-test passed") && test.contains("at 24 62 24"), test);
        assertEquals(Material.AIR, server.world().type(24, 70, 24));
        assertEquals(Material.STONE, server.world().type(24, 62, 24));
    }

    @Test
    void usageUnknownSubcommandsPermissionsAndCompletion() throws Exception {
        start();
        StandInSender console = server.console();
        say(console, "statue", "/statue build|undo|cancel");
        // "bild" is one insertion away from "build", well within the limit of 2.
        say(console, "statue bild", "Unknown subcommand 'bild' (did you mean 'build'?).");
        say(console, "statue build Example", "/statue build <name|link> <height>");
        say(console, "statue remove", "/statue remove <id>");
        say(console, "statue info", "/statue info <id>");
        say(console, "statue build Example 16 --foo --at 0 64 0", "Unknown option '--foo'.");

        StandInPlayer guest = server.player("Guest");
        guest.setOp(false);
        say(guest, "statue list", "You don't have permission to do that.");
        // A player without any of the plugin's permissions is offered no subcommands at all.
        assertEquals(List.of(), server.complete(guest, "statue "));
        guest.grant("skinstatues.build");
        assertEquals(List.of("build", "cancel", "info", "list", "palettes", "poses", "undo"),
                server.complete(guest, "statue "));
        // reload is not among the subcommands Guest may use, so no hint is given.
        say(guest, "statue relod", "Unknown subcommand 'relod'. Try /statue");
        say(guest, "statue remove 1", "You don't have permission to do that.");
        assertEquals(List.of(), server.complete(guest, "statue reload "));

        assertEquals(List.of("--palette"), server.complete(console, "statue build Example 16 --pal"));
        assertEquals(List.of("wool"), server.complete(console, "statue build Example 16 --palette w"));
        assertEquals(List.of("east"), server.complete(console, "statue build Example 16 --facing e"));
        assertTrue(server.complete(console, "statue build Example 16 wa").containsAll(List.of("waving", "walking")));
        assertEquals(List.of("Example"), server.complete(console, "statue build Ex"));
        assertEquals(List.of("~"), server.complete(console, "statue build Example 16 --at "));
        guest.setLocation(new Location(server.world(), 0.5, 64, 0.5, 0, 90));
        // For a player the y position is offered as ~ and also as the player's own block height,
        // 64.
        assertEquals(List.of("~", "64"), server.complete(guest, "statue build Example 16 --at 3 "));
    }

    @Test
    void disableCancelsBuildsAndARestartKeepsTheStatues() throws Exception {
        start();
        // Slow builds make sure the stop comes while #1 is still being built.
        config("blocks_per_tick: 4000", "blocks_per_tick: 10");
        say(server.console(), "statue build Example 16 --at 0 64 0", "Statue #1");
        assertTrue(server.tickUntil(() -> server.world().changedBlocks() > 0, 10_000));
        server.stop();
        // Stopping the server saves the unfinished build as cancelled.
        assertTrue(Files.readString(data("data/statues.yml")).contains("state: CANCELLED"));

        start();
        assertTrue(server.world().changedBlocks() > 0, "the world is kept across restarts");
        assertTrue(say(server.console(), "statue list", "#1").contains("(cancelled)"));
        // A statue that was cancelled and then restored after a restart can still be removed, and
        // removing it takes back every block it changed.
        say(server.console(), "statue remove 1", "Statue #1 removed");
        assertEquals(0, server.world().changedBlocks());
    }
}
