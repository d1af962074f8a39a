/*
 * Parses the tokens after the build subcommand into a BuildArgs or an Error, scanning from the
 * given index. Flags that take values consume the following tokens, the first bare token is the
 * pose and a second one is a usage error. Overlay and cape start from the caller's defaults and
 * can only be turned off by flags. Tokens are lowercased for matching, so the pose comes out
 * lowercased while the world name keeps its case.
 */
package dev.leo.skinstatues.command;

import dev.leo.skinstatues.config.Issues;

import java.util.List;
import java.util.Locale;

/**
 * Reading what the player wrote after {@code /statue build}: the pose and the options.
 * Pure logic, no side effects.
 */
public record BuildArgs(String pose, String palette, boolean overlay, boolean cape,
                        Coord[] at, Integer facing, String world, Boolean slim) {

    /** One coordinate: absolute, or relative to an origin, as in Minecraft's own {@code ~}.
     *  {@code relative && value == 0} is a bare {@code ~}. */
    public record Coord(boolean relative, double value) {
        public int resolve(double origin) {
            // Floor, not truncation: relative 2.5 from origin 10.3 gives floor(12.8) = 12, and
            // absolute -0.5 gives -1.
            return (int) Math.floor(relative ? origin + value : value);
        }
    }
    /**
     * args holds alternating name and value pairs, such as "facing", v, "hint", followed by the
     * hint.
     */
    public record Error(String key, Object... args) {}
    /**
     * Exactly one of args and error is non-null.
     */
    public record Parsed(BuildArgs args, Error error) {}

    public static final List<String> FLAGS = List.of("--palette", "--no-overlay", "--no-cape", "--at",
                                                     "--facing", "--world", "--slim", "--classic");
    public static final List<String> FACINGS = List.of("north", "south", "east", "west");

    /** Largest absolute coordinate accepted. */
    public static final double MAX_COORD = 30_000_000;

    public boolean hasAt() { return at != null; }
    public boolean relative() {
        return at != null && (at[0].relative() || at[1].relative() || at[2].relative());
    }

    /** {@code args} is the full CLI array; options start at {@code from}. */
    public static Parsed parse(String[] args, int from, boolean overlay, boolean cape) {
        String pose = null, palette = null, world = null;
        Coord[] at = null;
        Integer facing = null;
        // Boolean rather than boolean so that no flag, --slim and --classic stay distinguishable.
        Boolean slim = null;       // null = no model flag given
        for (int i = from; i < args.length; i++) {
            String a = args[i].toLowerCase(Locale.ROOT);
            switch (a) {
                case "--no-overlay" -> overlay = false;
                case "--no-cape"    -> cape = false;
                // --slim and --classic pick the arm model; asking for both is a conflict
                case "--slim", "--classic" -> {
                    boolean want = a.equals("--slim");
                    // Repeating the same model flag is accepted; only the opposite one conflicts.
                    if (slim != null && slim != want) return fail("model-conflict");
                    slim = want;
                }
                case "--palette", "--world", "--facing" -> {
                    // A value flag as the last token has nothing to read and fails with the usage
                    // message.
                    if (i + 1 >= args.length) return fail("usage-build");
                    // Pre-incrementing consumes the value, so the loop does not treat it as a pose
                    // or flag.
                    String v = args[++i];
                    if (a.equals("--palette")) palette = v.toLowerCase(Locale.ROOT);
                    else if (a.equals("--world")) world = v;
                    else {
                        facing = facing(v);
                        if (facing == null) return fail("invalid-facing", "facing", v,
                                "hint", Issues.hint(v, FACINGS));
                    }
                }
                case "--at" -> {
                    // Exactly three coordinates, each absolute or ~-relative.
                    if (i + 3 >= args.length) return fail("missing-coords");
                    at = new Coord[3];
                    for (int k = 0; k < 3; k++) {
                        String v = args[++i];
                        at[k] = coord(v);
                        if (at[k] == null) return fail("invalid-coord", "value", v);
                    }
                }
                default -> {
                    // The error shows the flag as typed, while the hint is computed from the
                    // lowercased form.
                    if (a.startsWith("--")) return fail("unknown-flag", "flag", args[i],
                            "hint", Issues.hint(a, FLAGS));
                    if (pose != null) return fail("usage-build"); // two poses
                    pose = a;
                }
            }
        }
        return new Parsed(new BuildArgs(pose, palette, overlay, cape, at, facing, world, slim), null);
    }

    /** {@code null} if it is not a coordinate. */
    static Coord coord(String s) {
        boolean rel = s.startsWith("~");
        String num = rel ? s.substring(1) : s;
        // A bare ~ means no offset from the origin.
        if (rel && num.isEmpty()) return new Coord(true, 0);
        double v;
        try {
            v = Double.parseDouble(num);
        } catch (NumberFormatException e) {
            return null;
        }
        // "NaN", "Infinity" and hex forms also parse as doubles: the shape check rejects them.
        if (!num.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)") || Math.abs(v) > MAX_COORD) return null;
        return new Coord(rel, v);
    }

    static Integer facing(String s) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            // Returns 0, 90, 180 or 270 for south, west, north and east, and null for anything
            // else, which parse reports with a hint.
            case "south" -> 0;
            case "west"  -> 90;
            case "north" -> 180;
            case "east"  -> 270;
            default      -> null;
        };
    }

    private static Parsed fail(String key, Object... args) {
        return new Parsed(null, new Error(key, args));
    }
}
