/*
 * Rules the configuration files rest on: settings fall back one key at a time, poses inherit and
 * mirror and report broken chains, palettes expand globs and exclusions against the catalog, and
 * every mistake becomes one issue with a hint where a typo is likely.
 */
package dev.leo.skinstatues.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.leo.skinstatues.color.BlockPalette;
import dev.leo.skinstatues.model.Pose;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Each loader gets YAML built in memory and an Issues collector, and the tests check both the
 * loaded values and the wording of the collected issues.
 */
class ConfigRulesTest {

    /**
     * Parses YAML from a string, so no file on disk is needed.
     */
    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(text);
        return y;
    }

    /**
     * Joins every issue into one string; the assertions search it for phrases and print it whole
     * when a check fails.
     */
    private static String text(Issues issues) {
        return issues.all().toString();
    }

    @Test
    void hintNamesTheClosestOptionOnlyWhenClose() {
        // A close typo names the nearest option, the match ignores case ("BULID" gives build), and
        // a far-off word gives an empty string.
        assertEquals(" (did you mean 'waving'?)", Issues.hint("wavng", List.of("standing", "waving")));
        assertEquals(" (did you mean 'build'?)", Issues.hint("BULID", List.of("build", "list")));
        assertEquals("", Issues.hint("xyz", List.of("standing", "waving")));
    }

    @Test
    void settingsFallBackPerKeyAndReportEachMistake() throws Exception {
        Issues issues = new Issues();
        // Each bad key falls back on its own while the good ones are kept: max_height 32 below
        // min_height 64, a non-number max_blocks, out-of-range depth and tick time, an unknown key
        // and a host with a space.
        Settings s = Settings.load(yaml("""
                min_height: 64
                max_height: 32
                max_blocks: "lots"
                colour: red
                overlay: { depth: 9 }
                build: { max_ms_per_tick: 60 }
                network: { urls: true, allowed_hosts: ["I.Imgur.com", "bad host"] }
                """), "config.yml", issues);
        assertEquals(64, s.minHeight());
        // The too-small max_height ends equal to min_height, 64.
        assertEquals(64, s.maxHeight());
        assertEquals(Settings.DEFAULTS.maxBlocks(), s.maxBlocks());
        assertEquals(Settings.DEFAULTS.overlayDepth(), s.overlayDepth());
        assertEquals(Settings.DEFAULTS.maxMsPerTick(), s.maxMsPerTick());
        assertTrue(s.urls());
        // Hosts are lowercased, and the invalid second entry is dropped and reported by its index.
        assertEquals(List.of("i.imgur.com"), s.allowedHosts());
        String all = text(issues);
        assertTrue(all.contains("max_height"), all);
        assertTrue(all.contains("'lots' is not a whole number"), all);
        assertTrue(all.contains("colour") && all.contains("unknown setting"), all);
        assertTrue(all.contains("60 is out of range (1..45)"), all);
        assertTrue(all.contains("allowed_hosts[1]"), all);
        // Exactly one of these issues is counted as a warning.
        assertEquals(1, issues.warnings());

        Issues none = new Issues();
        // An empty file loads as exactly DEFAULTS and records no issue.
        assertEquals(Settings.DEFAULTS, Settings.load(yaml(""), "config.yml", none));
        assertTrue(none.all().isEmpty());

        // A list with no valid site, or a single site instead of a list, must not turn into "any site".
        Settings blocked = Settings.load(yaml("network: { allowed_hosts: ['a b'] }"), "config.yml", new Issues());
        // Both cases end with the single host invalid.invalid, not an empty list, which
        // hostAllowed would accept for every host.
        assertEquals(List.of("invalid.invalid"), blocked.allowedHosts());
        Settings single = Settings.load(yaml("network: { allowed_hosts: i.imgur.com }"), "config.yml", new Issues());
        assertEquals(List.of("invalid.invalid"), single.allowedHosts());
    }

    @Test
    void posesInheritMirrorAndReportBrokenChains() throws Exception {
        Issues issues = new Issues();
        // The builtin file is read first and the user file second; the user file overrides,
        // extends, mirrors, and holds one broken entry of each kind.
        PoseLoader.Result r = PoseLoader.load(yaml("""
                waving: { right_arm: { roll: 140, elbow: 30 }, head: { yaw: 10 } }
                """), "builtin-poses.yml", yaml("""
                waving_left: { extends: waving, mirror: true }
                high_wave: { extends: waving, right_arm: { elbow: 0 } }
                waving: { right_arm: { roll: 120 } }
                loop_a: { extends: loop_b }
                loop_b: { extends: loop_a }
                typo: { extends: wavng }
                lonely: { mirror: true }
                badkey: { rigth_arm: { pitch: 10 } }
                knee: { left_arm: { knee: 10 } }
                far: { head: { pitch: 200 } }
                """), "poses.yml", issues);
        Map<String, Pose> poses = r.poses();
        // The user waving replaces the builtin one whole: none of the builtin 140 and 30 survive
        // on the right arm.
        assertEquals(new Pose.Angles(0, 0, 120, 0), poses.get("waving").of(Pose.Part.RIGHT_ARM));
        // A user pose that shares a builtin name is marked OVERRIDE, and one with a new name is
        // marked CUSTOM.
        assertEquals(PoseLoader.Origin.OVERRIDE, r.origins().get("waving"));
        assertEquals(PoseLoader.Origin.CUSTOM, r.origins().get("waving_left"));
        // Mirroring moves the right arm's roll of 120 onto the left arm and leaves the right arm
        // at NONE.
        assertEquals(120, poses.get("waving_left").of(Pose.Part.LEFT_ARM).roll());
        assertEquals(Pose.Angles.NONE, poses.get("waving_left").of(Pose.Part.RIGHT_ARM));
        // high_wave inherits the overridden waving, not the builtin one, and its own elbow 0 gives
        // the same angles.
        assertEquals(new Pose.Angles(0, 0, 120, 0), poses.get("high_wave").of(Pose.Part.RIGHT_ARM));
        // standing exists although neither file defines it.
        assertTrue(poses.containsKey("standing"));
        // Every broken pose is left out entirely rather than loaded in part.
        for (String bad : List.of("loop_a", "loop_b", "typo", "lonely", "badkey", "knee", "far")) {
            assertFalse(poses.containsKey(bad), bad);
        }
        String all = text(issues);
        assertTrue(all.contains("extends goes in a circle"), all);
        assertTrue(all.contains("there is no pose 'wavng' (did you mean 'waving'?)"), all);
        assertTrue(all.contains("mirror flips the pose it extends"), all);
        assertTrue(all.contains("unknown key 'rigth_arm' (did you mean 'right_arm'?)"), all);
        assertTrue(all.contains("left_arm bends with 'elbow'"), all);
        assertTrue(all.contains("200.0 is out of range"), all);
    }

    @Test
    void catalogSkipsUnusableBlocksAndPalettesExpandGlobs() throws Exception {
        Issues issues = new Issues();
        // The lambda returns a reason for an unusable block id and null for a usable one; ids are
        // normalised, so Minecraft:Red_Wool becomes red_wool.
        BlockCatalog c = BlockCatalog.load(yaml("""
                white_wool: "#FFFFFF"
                Minecraft:Red_Wool: "#FF0000"
                black_concrete: "#000000"
                chest: "#805020"
                no_such_block: "#123456"
                blue_wool: "#00F"
                """), "block-colors.yml", id -> switch (id) {
                    case "chest" -> "not a solid full block";
                    case "no_such_block" -> "unknown block";
                    default -> null;
                }, issues);
        // Only the three usable blocks with full six-digit colours remain; black is stored as 0.
        assertEquals(Map.of("white_wool", 0xFFFFFF, "red_wool", 0xFF0000, "black_concrete", 0), c.colors());
        String all = text(issues);
        assertTrue(all.contains("not a solid full block: skipped"), all);
        // Unknown blocks are summed into one count, while a block with a reason gets its own skip
        // message.
        assertTrue(all.contains("1 block(s) do not exist"), all);
        assertTrue(all.contains("'#00F' is not a color"), all);

        Issues p = new Issues();
        // Globs expand against the catalog, and a leading minus removes a match from the result.
        Map<String, BlockPalette> pals = c.palettes(yaml("""
                wool: ["*_wool", "-red_wool"]
                all: ["*"]
                empty: ["-white_wool"]
                typo: ["whit_wool"]
                notalist: white_wool
                """), "palettes.yml", p);
        assertEquals(List.of("white_wool"),
                pals.get("wool").entries().stream().map(BlockPalette.Entry::id).toList());
        // "*" takes all three catalog blocks.
        assertEquals(3, pals.get("all").entries().size());
        // A palette left with no block, and a value that is not a list, yield no palette.
        assertNull(pals.get("empty"));
        assertNull(pals.get("notalist"));
        assertTrue(text(p).contains("(did you mean 'white_wool'?)"), text(p));
        // The nearest block in Lab space: a dark red pixel is closer to red than to black or white.
        assertEquals("red_wool", pals.get("all").nearestId(0xFFB01010));
    }
}
