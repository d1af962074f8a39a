/*
 * Loads block colors from a YAML section into a map from normalized id to a 0xRRGGBB int. Entries
 * that are not six-digit hex colors, or that the supplied check rejects, are dropped. Palettes are
 * then built by expanding exact ids and '*' globs against that map, so load must run before
 * palettes, and every palette entry is a key of the map. Problems are reported to the shared
 * Issues as errors or warnings instead of thrown, so one bad entry never stops the rest.
 */
package dev.leo.skinstatues.config;

import dev.leo.skinstatues.color.BlockPalette;
import dev.leo.skinstatues.color.Lab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The blocks a statue may be built from, each with its color from
 * {@code block-colors.yml}. Ids the server check rejects are skipped on load.
 *
 * Palettes hold only names that resolve into this catalog, so a palette can
 * never paint with a block that is not listed here.
 */
public final class BlockCatalog {

    /**
     * An optional leading '#' then exactly six hex digits; matches() needs the whole string, so
     * "#A1B2C3" and "a1b2c3" pass while "#FFF" and "#A1B2C3FF" fail.
     */
    private static final Pattern HEX = Pattern.compile("#?[0-9a-fA-F]{6}");

    /** Returns null for a usable block id, otherwise the reason it is not usable. */
    public interface BlockCheck extends Function<String, String> {}

    /**
     * Filled from a LinkedHashMap in load, so glob hits and palette entries follow the key order
     * of block-colors.yml.
     */
    private final Map<String, Integer> colors; // "<id>" -> 0xRRGGBB

    private BlockCatalog(Map<String, Integer> colors) {
        this.colors = colors;
    }

    /**
     * Hands out the catalog's own map, not a copy.
     */
    public Map<String, Integer> colors() {
        return colors;
    }

    /** Accept the forms a player writes: "minecraft:stone", "Stone", "stone". */
    public static String normalize(String id) {
        // Example: " Minecraft:Stone " becomes "minecraft:stone" and then "stone"; only a leading
        // "minecraft:" is removed, other namespaces stay, and a null id throws on trim.
        String s = id.trim().toLowerCase(Locale.ROOT);
        return s.startsWith("minecraft:") ? s.substring("minecraft:".length()) : s;
    }

    public static BlockCatalog load(ConfigurationSection root, String file, BlockCheck check, Issues issues) {
        Map<String, Integer> out = new LinkedHashMap<>();
        int missing = 0;
        String firstMissing = null;
        for (String key : root.getKeys(false)) {
            String id = normalize(key);
            // String.valueOf turns a missing or non-string value into text, so it fails the HEX
            // check with an error instead of throwing.
            String hex = String.valueOf(root.get(key));
            if (!HEX.matcher(hex).matches()) {
                issues.error(file, key, "'" + hex + "' is not a color like \"#A1B2C3\"");
                continue;
            }
            String why = check.apply(id);
            if (why != null) {
                // Only reasons that begin with "unknown" are grouped, so the grouping depends on
                // the check's wording.
                if (why.startsWith("unknown")) {
                    // Blocks this server version does not have are counted
                    // and reported once, not one line per block.
                    missing++;
                    if (firstMissing == null) firstMissing = id;
                } else {
                    issues.warn(file, key, why + ": skipped");
                }
                continue;
            }
            // Keys that normalize alike, such as "Stone" and "stone", overwrite each other and the
            // later one wins; "#A1B2C3" becomes 0xA1B2C3, and six hex digits always fit in an int.
            out.put(id, Integer.parseInt(hex.replace("#", ""), 16));
        }
        // A single summary warning with the count and the first example.
        if (missing > 0) {
            issues.warn(file, "", missing + " block(s) do not exist in this server version"
                    + " (e.g. '" + firstMissing + "'): skipped");
        }
        return new BlockCatalog(out);
    }

    /** Build the palettes from palettes.yml, validated against this catalog. */
    public Map<String, BlockPalette> palettes(ConfigurationSection root, String file, Issues issues) {
        Map<String, BlockPalette> out = new LinkedHashMap<>();
        for (String name : root.getKeys(false)) {
            // Lowercased before the check, so "Wool" and "wool" share one id and the later one
            // replaces the earlier in the result.
            String pid = name.toLowerCase(Locale.ROOT);
            if (!pid.matches("[a-z0-9_-]{1,32}")) {
                issues.error(file, name, "palette names use letters, digits, '_' or '-' (up to 32)");
                continue;
            }
            // Null when the value is not a list, for example a single string or a map.
            List<?> list = root.getList(name);
            if (list == null) {
                issues.error(file, name, "a palette is a list of block ids, e.g. [\"*_wool\", \"-pink_wool\"]");
                continue;
            }
            // The entries are applied in order into a set: a `-entry` erases
            // whatever the patterns before it added, and one after puts it
            // back. Duplicates collapse quietly.
            Set<String> chosen = new LinkedHashSet<>();
            for (int i = 0; i < list.size(); i++) {
                String raw = String.valueOf(list.get(i)).trim();
                String path = name + "[" + i + "]";
                boolean exclude = raw.startsWith("-");
                // The '-' is stripped before normalizing, so "-Minecraft:Pink_Wool" removes
                // "pink_wool".
                String pat = normalize(exclude ? raw.substring(1) : raw);
                List<String> hits = match(pat);
                if (hits.isEmpty()) {
                    // An entry that matches nothing is reported, but the palette keeps going with
                    // its other entries.
                    issues.error(file, path, pat.contains("*")
                            ? "'" + pat + "' matches no block in block-colors.yml"
                            : "'" + pat + "' is not in block-colors.yml (or not a solid block here)"
                                    + Issues.hint(pat, colors.keySet()));
                } else if (exclude) {
                    // Example: ["*_wool", "-pink_wool"] adds every catalog id ending in _wool,
                    // then removes pink_wool.
                    hits.forEach(chosen::remove);
                } else {
                    chosen.addAll(hits);
                }
            }
            if (chosen.isEmpty()) {
                issues.error(file, name, "the palette has no blocks left: not loaded");
                continue;
            }
            List<BlockPalette.Entry> entries = new ArrayList<>();
            for (String id : chosen) {
                // colors.get cannot miss here, because chosen only holds ids that match returned
                // from the catalog.
                entries.add(new BlockPalette.Entry(id, colors.get(id), Lab.of(colors.get(id))));
            }
            out.put(pid, new BlockPalette(pid, entries));
        }
        return out;
    }

    /** Exact id, or — when it carries a '*' — a glob over this catalog. */
    private List<String> match(String pattern) {
        if (!pattern.contains("*")) {
            return colors.containsKey(pattern) ? List.of(pattern) : List.of();
        }
        // quote wraps the whole pattern in \Q...\E, and each '*' becomes "\E.*\Q", which leaves a
        // literal ".*" outside the quoted text; "*_wool" becomes \Q\E.*\Q_wool\E.
        Pattern re = Pattern.compile(
                Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
        List<String> hits = new ArrayList<>();
        for (String id : colors.keySet()) {
            // matches() needs the whole id, so "*_wool" takes "white_wool" but not
            // "white_wool_slab".
            if (re.matcher(id).matches()) hits.add(id);
        }
        return hits;
    }
}
