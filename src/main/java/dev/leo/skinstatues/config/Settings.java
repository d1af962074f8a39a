/*
 * Reads the plugin settings from a Bukkit configuration section into an immutable record, falling
 * back to DEFAULTS one field at a time. load first warns about any key not listed in KEYS for the
 * root and for each known subsection. It then reads each value through Reader, which reports a
 * wrong type or an out-of-range value to Issues and returns the default instead. After that,
 * max_height is raised to at least min_height, and allowed hosts are parsed separately by hosts.
 * Bad input never throws: every problem becomes an Issues warning or error carrying the file name
 * and the dotted key.
 */
package dev.leo.skinstatues.config;

import dev.leo.skinstatues.skin.LinkPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The settings read from config.yml: a wrong field keeps its default, and numbers out of
 * range, unknown keys and invalid sites are reported.
 */
public record Settings(int minHeight, int maxHeight, int maxBlocks, int offsetUp,
                       String defaultPose, String defaultPalette,
                       boolean overlay, double overlayDepth, int alphaThreshold, boolean cape,
                       int blocksPerTick, int maxMsPerTick,
                       boolean mojang, int cacheHours, boolean urls,
                       List<String> allowedHosts) {

    /**
     * Used whenever a key is absent or rejected. Network access is off and allowedHosts is empty,
     * so loading an empty section gives a record equal to this one.
     */
    public static final Settings DEFAULTS = new Settings(
            8, 128, 400_000, 2,
            "standing", "all",
            true, 0.5, 128, true,
            4_000, 10,
            false, 24, false,
            List.of());

    /**
     * Known key names per section path; the entry with an empty path stands for the root. Only the
     * direct children of each section are checked, so a misspelled section name is reported once
     * at the root and its contents are not inspected.
     */
    private static final Map<String, List<String>> KEYS = Map.of(
            "", List.of("min_height", "max_height", "max_blocks", "offset_up",
                    "default_pose", "default_palette", "overlay", "cape",
                    "build", "network"),
            "overlay", List.of("enabled", "depth", "alpha_threshold"),
            "build", List.of("blocks_per_tick", "max_ms_per_tick"),
            "network", List.of("mojang", "urls", "allowed_hosts", "cache_hours"));

    /** A host that never appears, so an allow-list holding only it refuses every link. */
    private static final String NO_HOST = "invalid.invalid";

    public static Settings load(ConfigurationSection c, String file, Issues issues) {
        for (Map.Entry<String, List<String>> e : KEYS.entrySet()) {
            // getConfigurationSection gives null when the subsection is missing or holds a plain
            // value, and that section is then skipped; getKeys(false) lists direct children only.
            ConfigurationSection sec = e.getKey().isEmpty() ? c : c.getConfigurationSection(e.getKey());
            if (sec == null) continue;
            for (String k : sec.getKeys(false))
                if (!e.getValue().contains(k))
                    issues.warn(file, e.getKey().isEmpty() ? k : e.getKey() + '.' + k,
                            "unknown setting" + Issues.hint(k, e.getValue()));
        }
        Settings d = DEFAULTS;
        Reader r = new Reader(c, file, issues);
        int min = r.integer("min_height", d.minHeight, 1, 4096);
        int max = r.integer("max_height", d.maxHeight, 1, 4096);
        // Checked after both bounds are read, so each has already fallen back to its own default.
        // For example, min 64 with max 32 becomes 64..64, and min 200 with max left out becomes
        // 200..200, since the default max is 128.
        if (max < min) {
            issues.error(file, "max_height", "max_height (" + max + ") is lower than min_height (" + min + "): using " + min);
            max = min;
        }
        // Arguments follow the record component order. Dotted keys reach into the overlay, build
        // and network subsections through the section's path lookup.
        return new Settings(min, max,
                r.integer("max_blocks", d.maxBlocks, 1, 50_000_000),
                r.integer("offset_up", d.offsetUp, -64, 64),
                r.text("default_pose", d.defaultPose),
                r.text("default_palette", d.defaultPalette),
                r.bool("overlay.enabled", d.overlay),
                r.decimal("overlay.depth", d.overlayDepth, 0.0, 4.0),
                r.integer("overlay.alpha_threshold", d.alphaThreshold, 1, 255),
                r.bool("cape", d.cape),
                r.integer("build.blocks_per_tick", d.blocksPerTick, 1, 1_000_000),
                r.integer("build.max_ms_per_tick", d.maxMsPerTick, 1, 45),
                r.bool("network.mojang", d.mojang),
                r.integer("network.cache_hours", d.cacheHours, 0, 24 * 365),
                r.bool("network.urls", d.urls),
                hosts(c, file, issues));
    }

    /**
     * Absent key gives an empty list; a non-list value gives an error and, like a list with no
     * valid entry, a host that never matches, so links are refused; a list gives its valid
     * entries, trimmed and lowercased with Locale.ROOT so the result does not depend on the server
     * locale.
     */
    private static List<String> hosts(ConfigurationSection c, String file, Issues issues) {
        Object raw = c.get("network.allowed_hosts");
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> list)) {
            issues.error(file, "network.allowed_hosts", "must be a list of sites, like [\"i.imgur.com\", \"*.imgur.com\"]: links are refused until you fix it");
            return List.of(NO_HOST);
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // String.valueOf also accepts non-string YAML items, so a number entry becomes text
            // and is then tested against the pattern like any other.
            String h = String.valueOf(list.get(i)).trim().toLowerCase(Locale.ROOT);
            if (!LinkPolicy.HOST_PATTERN.matcher(h).matches()) {
                issues.error(file, "network.allowed_hosts[" + i + "]", "'" + list.get(i) + "' is not a site name (like i.imgur.com or *.imgur.com): skipped");
                continue;
            }
            out.add(h);
        }
        // Reached only when the list had entries and every one was rejected; an explicitly empty
        // list stays empty.
        if (out.isEmpty() && !list.isEmpty()) {
            // a list that is all wrong must not turn back into "allow everything"
            issues.error(file, "network.allowed_hosts", "no valid site in the list: links are refused until you fix it");
            out.add(NO_HOST);
        }
        // List.copyOf makes the result unmodifiable, like the List.of values returned above.
        return List.copyOf(out);
    }

    /**
     * Typed lookups on one section. Each returns the default for a missing key, and also for a
     * wrong type or an out-of-range value after logging an error, so the caller always gets a
     * usable value.
     */
    private record Reader(ConfigurationSection c, String file, Issues issues) {

        int integer(String key, int def, int min, int max) {
            Object v = c.get(key);
            if (v == null) return def;
            // Accepts any Number with no fractional part, so YAML 12.0 passes as 12, while 12.5 or
            // a quoted "12" is rejected.
            if (!(v instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue())) {
                issues.error(file, key, "'" + v + "' is not a whole number: using " + def);
                return def;
            }
            int i = n.intValue();
            // Bounds are inclusive, and a rejected value is replaced by the default rather than
            // clamped. For example, max_ms_per_tick 60 against 1..45 becomes 10, not 45.
            if (i < min || i > max) {
                issues.error(file, key, i + " is out of range (" + min + ".." + max + "): using " + def);
                return def;
            }
            return i;
        }

        double decimal(String key, double def, double min, double max) {
            Object v = c.get(key);
            if (v == null) return def;
            // Integer values are accepted and widened, so a depth of 1 reads as 1.0.
            if (!(v instanceof Number n)) {
                issues.error(file, key, "'" + v + "' is not a number: using " + def);
                return def;
            }
            double x = n.doubleValue();
            if (x < min || x > max) {
                issues.error(file, key, x + " is out of range (" + min + ".." + max + "): using " + def);
                return def;
            }
            return x;
        }

        boolean bool(String key, boolean def) {
            Object v = c.get(key);
            if (v == null) return def;
            // Only a real boolean counts; a quoted "true" is a String and is rejected.
            if (!(v instanceof Boolean b)) {
                issues.error(file, key, "'" + v + "' is not true or false: using " + def);
                return def;
            }
            return b;
        }

        /**
         * Never reports an error: any value, including a number, is turned into its string form
         * and lowercased. Whether the name matches an existing pose or palette is not checked
         * here.
         */
        String text(String key, String def) {
            Object v = c.get(key);
            return v == null ? def : String.valueOf(v).toLowerCase(Locale.ROOT);
        }
    }
}
