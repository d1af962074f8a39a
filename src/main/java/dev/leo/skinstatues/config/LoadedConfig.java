/*
 * Reads config.yml, poses.yml, block-colors.yml and palettes.yml in that order through yaml(),
 * which reports a missing or unparseable file and returns null. For each null, the matching part
 * of the previous result is reused, or a default when there is no previous result. Palettes are
 * built from the catalog chosen just before them, so the catalog must come first. Finally the
 * configured default pose and palette are checked against what loaded, and the two accessors apply
 * the same fallbacks at use time.
 */
package dev.leo.skinstatues.config;

import dev.leo.skinstatues.color.BlockPalette;
import dev.leo.skinstatues.model.Pose;

import java.io.File;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The whole result of one read-and-validate pass over the plugin folder,
 * built completely before it is returned.
 */
public record LoadedConfig(
        Settings settings,
        Map<String, Pose> poses,
        Map<String, PoseLoader.Origin> poseOrigins,
        BlockCatalog catalog,
        Map<String, BlockPalette> palettes,
        Issues issues
) {

    /** File name the built-in poses are reported under. */
    public static final String BUILTIN_POSES = "builtin-poses.yml";

    /**
     * Load everything. A file that is missing or not valid YAML keeps its
     * previous version (when there is one) entirely.
     */
    public static LoadedConfig load(File folder, ConfigurationSection builtinPoses,
                                    BlockCatalog.BlockCheck check, LoadedConfig previous) {
        Issues issues = new Issues();

        ConfigurationSection cfg = yaml(new File(folder, "config.yml"), issues);
        // With no readable file and no previous load, the built-in Settings.DEFAULTS are used.
        Settings settings = cfg != null ? Settings.load(cfg, "config.yml", issues)
                : previous != null ? previous.settings : Settings.DEFAULTS;

        ConfigurationSection posesYml = yaml(new File(folder, "poses.yml"), issues);
        Map<String, Pose> poses;
        Map<String, PoseLoader.Origin> origins;
        // With no previous load, PoseLoader still runs on a null user section, which yields the
        // built-in poses only.
        if (posesYml == null && previous != null) {
            poses = previous.poses;
            origins = previous.poseOrigins;
        } else {
            PoseLoader.Result r = PoseLoader.load(builtinPoses, BUILTIN_POSES, posesYml, "poses.yml", issues);
            poses = r.poses();
            origins = r.origins();
        }

        ConfigurationSection colorsYml = yaml(new File(folder, "block-colors.yml"), issues);
        // Can stay null on a first load without block-colors.yml; palettes then fall back too.
        BlockCatalog catalog = colorsYml != null
                ? BlockCatalog.load(colorsYml, "block-colors.yml", check, issues)
                : previous != null ? previous.catalog : null;

        ConfigurationSection palettesYml = yaml(new File(folder, "palettes.yml"), issues);
        Map<String, BlockPalette> palettes;
        // Palettes are rebuilt only when both the catalog and palettes.yml are available;
        // otherwise the previous map is kept, even if it was built from an older catalog.
        if (catalog != null && palettesYml != null) {
            palettes = catalog.palettes(palettesYml, "palettes.yml", issues);
        } else {
            palettes = previous != null ? previous.palettes : Map.of();
        }
        if (palettes.isEmpty()) {
            issues.error("palettes.yml", "", "no palette could be loaded: statues cannot be built");
        }

        // A default that does not resolve is reported; the accessors below fall back.
        if (!poses.containsKey(settings.defaultPose())) {
            // Only reported; the record still stores the setting unchanged, and defaultPose() does
            // the fallback.
            issues.error("config.yml", "default_pose", "pose '" + settings.defaultPose()
                    + "' does not exist" + Issues.hint(settings.defaultPose(), poses.keySet())
                    + ": using 'standing'");
        }
        // Skipped when no palette loaded, since that was already reported and there is no name to
        // fall back to.
        if (!palettes.isEmpty() && !palettes.containsKey(settings.defaultPalette())) {
            issues.error("config.yml", "default_palette", "palette '" + settings.defaultPalette()
                    + "' does not exist" + Issues.hint(settings.defaultPalette(), palettes.keySet())
                    + ": using '" + palettes.keySet().iterator().next() + "'");
        }

        return new LoadedConfig(settings, poses, origins, catalog, palettes, issues);
    }

    /** The configured default pose, falling back to standing. */
    public String defaultPose() {
        // PoseLoader.load always puts standing into its result, so this fallback resolves for
        // poses loaded through it.
        return poses.containsKey(settings.defaultPose()) ? settings.defaultPose() : Pose.STANDING.name();
    }

    /** The configured default palette, falling back to the first loaded. */
    public String defaultPalette() {
        // When no palette loaded, the configured name is returned unchanged even though it does
        // not resolve.
        return !palettes.containsKey(settings.defaultPalette()) && !palettes.isEmpty()
                ? palettes.keySet().iterator().next() : settings.defaultPalette();
    }

    private static ConfigurationSection yaml(File f, Issues issues) {
        if (!f.exists()) {
            issues.error(f.getName(), "", "file is missing");
            return null;
        }
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(f);
            return y;
        } catch (Exception e) {
            // getMessage may be null, which valueOf turns into "null"; only the first line is kept
            // so a multi-line parser message fits one issue.
            String msg = String.valueOf(e.getMessage()).lines().findFirst().orElse("invalid YAML");
            issues.error(f.getName(), "", "invalid YAML (" + msg + "): keeping the previous version");
            return null;
        }
    }
}
