/*
 * Turns pose YAML into concrete Pose objects in two phases. read parses each file into Raw
 * records, reporting every bad key or value and marking the pose not ok. load then merges built-in
 * and user records by name and tracks where each one came from. resolve follows each extends chain
 * depth first, memoizing results and failures, and overlays each pose's set slots on its parent's
 * resolved angles. Standing is always present in the result.
 */
package dev.leo.skinstatues.config;

import dev.leo.skinstatues.model.Pose;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Reads pose files into concrete {@link Pose}s.
 *
 * <p>A pose may name a parent with {@code extends} and keep only what it
 * changes: {@code fighting: { extends: standing, right_arm: { pitch: 45 } }}.
 * The rest of the body is inherited, and {@code mirror} flips the parent.
 *
 * <p>Validation is strict: an unknown key, an out-of-range number and a
 * circle of {@code extends} each become one readable {@link Issues} entry,
 * and a pose that cannot be loaded is skipped so one bad pose never costs
 * the rest of the file.
 */
public final class PoseLoader {

    /** Longest allowed chain of {@code extends}. */
    public static final int MAX_DEPTH = 8;

    /** The angle keys every part accepts, in slot order. */
    private static final List<String> ANGLES = List.of("pitch", "yaw", "roll");

    private static final String EXTENDS = "extends";
    private static final String MIRROR = "mirror";

    /** Where a pose comes from. */
    public enum Origin {
        /** From the built-in poses only. */
        BUILTIN,
        /** A new name in poses.yml. */
        CUSTOM,
        /** A built-in name whose definition poses.yml changed. */
        OVERRIDE;
    }

    /** The concrete poses plus the origin of each. */
    public record Result(Map<String, Pose> poses, Map<String, Origin> origins) {}

    /** One pose as written, before inheritance is applied. */
    private record Raw(String name, String file, String parent, boolean mirror,
                       Map<Pose.Part, double[]> own, boolean ok) {
        /** Whether two spellings say the same thing: same parent, mirror flag
         *  and angles for every part. */
        boolean sameAs(Raw o) {
            // Parent and mirror must match, and both poses must name the same set of parts.
            if (!Objects.equals(parent, o.parent) || mirror != o.mirror
                    || !own.keySet().equals(o.own.keySet())) return false;
            for (var e : own.entrySet()) {
                // Arrays.equals compares doubles by their bits, so unset NaN slots count as equal.
                if (!Arrays.equals(e.getValue(), o.own.get(e.getKey()))) return false;
            }
            return true;
        }
    }

    private PoseLoader() {}

    /** Parse a single file with no built-in poses. */
    public static Map<String, Pose> load(ConfigurationSection root, String file, Issues issues) {
        // Origins are dropped; only the poses are returned.
        return load(null, null, root, file, issues).poses();
    }

    /**
     * @param builtin     the built-in poses; may be null.
     * @param builtinFile file name the built-in poses' issues are reported under.
     * @param user        the player's poses.yml; may add poses not built in,
     *                    extend built-ins, or redefine one of them; may be null.
     * @param userFile    file name the player's issues are reported under.
     */
    public static Result load(ConfigurationSection builtin, String builtinFile,
                              ConfigurationSection user, String userFile, Issues issues) {
        // Insertion-ordered: built-ins first, then new user names; a user redefinition keeps the
        // built-in's position because put on an existing key does not move it.
        Map<String, Raw> raws = new LinkedHashMap<>();
        Map<String, Origin> origins = new LinkedHashMap<>();
        if (builtin != null) {
            for (Raw r : read(builtin, builtinFile, issues)) {
                raws.put(r.name(), r);
                origins.put(r.name(), Origin.BUILTIN);
            }
        }
        if (user != null) {
            for (Raw r : read(user, userFile, issues)) {
                // The user record always replaces the built-in one, so a later failure is reported
                // under the user file even when the origin stays BUILTIN.
                Raw before = raws.put(r.name(), r);
                if (before == null) {
                    origins.put(r.name(), Origin.CUSTOM);
                } else if (!before.sameAs(r)) {
                    // Repeating the identical definition does not count as
                    // overriding the built-in pose.
                    origins.put(r.name(), Origin.OVERRIDE);
                }
            }
        }

        // Shared across all names, so each pose in a chain is resolved or failed once, however
        // many poses extend it.
        Map<String, Pose> resolved = new HashMap<>();
        Set<String> failed = new HashSet<>();
        Map<String, Pose> out = new LinkedHashMap<>();
        for (String name : raws.keySet()) {
            // A fresh stack per top-level pose; it only tracks the chain currently being followed.
            Pose p = resolve(name, raws, resolved, failed, new ArrayDeque<>(), issues);
            if (p != null) out.put(name, p);
        }
        // Every statue must hold a pose however broken the file is.
        if (!out.containsKey(Pose.STANDING.name())) {
            // Used when standing was never defined or failed to resolve.
            out.put(Pose.STANDING.name(), Pose.STANDING);
            origins.putIfAbsent(Pose.STANDING.name(), Origin.BUILTIN);
        }
        // Drops origins of poses that failed, so both maps hold the same names.
        origins.keySet().retainAll(out.keySet());
        return new Result(out, origins);
    }

    private static List<Raw> read(ConfigurationSection root, String file, Issues issues) {
        List<Raw> out = new ArrayList<>();
        // The parts, then the two other keys a pose may have, for hints.
        List<String> keys = new ArrayList<>();
        // Every part key plus extends and mirror, offered as suggestions for misspelled keys.
        for (Pose.Part p : Pose.Part.values()) keys.add(p.key());
        keys.add(EXTENDS);
        keys.add(MIRROR);
        for (String name : root.getKeys(false)) {
            // Lowercased, so "Waving" and "waving" get the same id and the later Raw replaces the
            // earlier one in load.
            String id = name.toLowerCase(Locale.ROOT);
            if (!id.matches("[a-z0-9_-]{1,32}")) {
                issues.error(file, name, "pose names use letters, digits, '_' or '-' (up to 32)");
                continue;
            }
            ConfigurationSection sec = root.getConfigurationSection(name);
            // A null value, or one that prints as "{}", is taken as an empty pose; any other
            // non-section value is kept as a Raw that is not ok.
            if (sec == null) {
                // An empty `{}` is a pose with nothing changed; anything else is malformed.
                if (root.get(name) != null && !"{}".equals(String.valueOf(root.get(name)))) {
                    issues.error(file, name, "a pose is a map of body parts (head, body, right_arm…)");
                    // Kept rather than dropped, so it still replaces a built-in of that name and
                    // poses extending it fail with "which has errors".
                    out.add(new Raw(id, file, null, false, Map.of(), false));
                } else {
                    out.add(new Raw(id, file, null, false, Map.of(), true));
                }
                continue;
            }
            Map<Pose.Part, double[]> angles = new EnumMap<>(Pose.Part.class);
            String parent = null;
            boolean mirror = false;
            boolean ok = true;
            for (String key : sec.getKeys(false)) {
                String path = name + "." + key;
                // `extends` and `mirror` sit beside the parts and are read first.
                if (key.equalsIgnoreCase(EXTENDS)) {
                    // Matched case-insensitively; a nested map, a null or a blank value is
                    // rejected.
                    Object raw = sec.get(key);
                    if (raw instanceof ConfigurationSection || raw == null
                            || String.valueOf(raw).isBlank()) {
                        issues.error(file, path,
                                "expected the name of another pose, e.g. extends: waving");
                        ok = false;
                    } else {
                        // Lowercased so it matches the lowercased ids stored in raws.
                        parent = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
                    }
                    continue;
                }
                if (key.equalsIgnoreCase(MIRROR)) {
                    Object raw = sec.get(key);
                    // Only a real YAML boolean is accepted; a quoted "true" is a string and is
                    // rejected.
                    if (raw instanceof Boolean b) {
                        mirror = b;
                    } else {
                        issues.error(file, path, "'" + raw + "' is not true or false");
                        ok = false;
                    }
                    continue;
                }
                // Lookup ignores case, so "Right_Arm" finds the same part as "right_arm".
                Pose.Part part = part(key);
                if (part == null) {
                    issues.error(file, path, "unknown key '" + key + "'" + Issues.hint(key, keys));
                    ok = false;
                    continue;
                }
                ConfigurationSection ps = sec.getConfigurationSection(key);
                if (ps == null) {
                    issues.error(file, path, "expected angles, e.g. { pitch: 20, roll: 10 }");
                    ok = false;
                    continue;
                }
                // pitch/yaw/roll plus the bend key the part declares, if any.
                // Unset slots stay NaN and are inherited.
                List<String> allowed = new ArrayList<>(ANGLES);
                // The bend key becomes index 3, so slot 3 can be reached only for parts that
                // declare one.
                if (part.bendKey() != null) allowed.add(part.bendKey());
                // Slots are pitch, yaw, roll and bend; NaN marks a slot not set here, and resolve
                // later takes the parent's value for it.
                double[] v = new double[] {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
                for (String k : ps.getKeys(false)) {
                    String kp = path + "." + k;
                    // The index in allowed is the slot, so "Roll" gives 2.
                    int slot = allowed.indexOf(k.toLowerCase(Locale.ROOT));
                    if (slot < 0) {
                        // elbow or knee on a bending part names that part's real bend key, on a
                        // non-bending part explains which parts bend, and any other key gets a
                        // spelling hint.
                        String extra = (k.equalsIgnoreCase("elbow") || k.equalsIgnoreCase("knee"))
                                && part.bendKey() != null
                                ? " (" + part.key() + " bends with '" + part.bendKey() + "')"
                                : (k.equalsIgnoreCase("elbow") || k.equalsIgnoreCase("knee"))
                                && part.bendKey() == null
                                ? " (only arms bend the elbow and legs the knee)"
                                : Issues.hint(k, allowed);
                        issues.error(file, kp, "unknown key '" + k + "'" + extra);
                        ok = false;
                        continue;
                    }
                    Object raw = ps.get(k);
                    if (raw instanceof Number n) {
                        double d = n.doubleValue();
                        boolean bend = slot == 3;
                        // The limits are inclusive: a bend of 150 and an angle of -180 or 180
                        // pass, while 150.5 fails; the negated comparisons also let NaN through,
                        // which then acts as unset.
                        boolean inRange = bend ? !(d < 0) && !(d > 150) : !(d < -180) && !(d > 180);
                        if (inRange) v[slot] = d; else {
                            issues.error(file, kp, d + " is out of range"
                                    + " (" + (bend ? "0..150" : "-180..180") + ")");
                            ok = false;
                        }
                    } else {
                        issues.error(file, kp, "'" + raw + "' is not a number (degrees)");
                        ok = false;
                    }
                }
                // Stored even when some of its keys failed, since ok is already false and the pose
                // will not resolve.
                angles.put(part, v);
            }
            // Mirror flips the parent pose, so it needs one.
            if (mirror && parent == null && ok) {
                // Checked only while ok, so it is not reported on top of other errors.
                issues.error(file, name + "." + MIRROR, "mirror flips the pose it extends: add extends: <pose>");
                ok = false;
            }
            out.add(new Raw(id, file, parent, mirror, angles, ok));
        }
        return out;
    }

    /**
     * Resolve one pose's inheritance chain, memoized. Every failure lands in
     * {@code failed}, so a broken pose is not resolved again by every pose
     * that extends it.
     */
    private static Pose resolve(String name, Map<String, Raw> raws, Map<String, Pose> resolved,
                                Set<String> failed, Deque<String> stack, Issues issues) {
        Pose done = resolved.get(name);
        // A pose already resolved, or already failed, is answered from memory without reporting
        // again.
        if (done != null) return done;
        if (failed.contains(name)) return null;
        Raw r = raws.get(name);
        // Not-ok poses fail silently here, because read already reported their errors.
        if (!r.ok()) { failed.add(name); return null; }

        // A pose without extends layers its own slots over standing.
        Pose base = Pose.STANDING;
        if (r.parent() != null) {
            String path = r.name() + "." + EXTENDS;
            String problem = null;
            if (!raws.containsKey(r.parent())) {
                // An unknown parent is reported with a spelling hint drawn from every pose name.
                problem = "there is no pose '" + r.parent() + "'" + Issues.hint(r.parent(), raws.keySet());
            } else if (stack.contains(r.parent()) || r.parent().equals(name)) {
                // The parent is already on the chain being resolved: a cycle.
                List<String> cycle = new ArrayList<>(stack);
                // The deque holds the latest push first, so reversing gives root-first order; for
                // a extends b and b extends a, resolving a reports "a → b → a" under b, and a then
                // fails with "it extends 'b', which has errors".
                Collections.reverse(cycle);
                // A pose that extends itself is not on the stack, so the circle is that pose alone.
                int from = r.parent().equals(name) ? cycle.size() : cycle.indexOf(r.parent());
                cycle = new ArrayList<>(cycle.subList(from, cycle.size()));
                cycle.add(name);
                cycle.add(r.parent());
                problem = "extends goes in a circle (" + String.join(" → ", cycle) + ")";
            } else {
                // Pushed before the recursive call so the parent's chain can see this name, and
                // popped after, so the stack reflects only the current path.
                stack.push(name);
                base = resolve(r.parent(), raws, resolved, failed, stack, issues);
                stack.pop();
                if (base == null) {
                    // Name the broken parent unless this pose already failed.
                    if (!failed.contains(name)) {
                        problem = "it extends '" + r.parent() + "', which has errors";
                    }
                } else if (levels(r.parent(), raws) >= MAX_DEPTH) {
                    problem = "more than " + MAX_DEPTH + " levels of extends";
                    base = null;
                }
            }
            if (problem != null || base == null) {
                if (problem != null) issues.error(r.file(), path, problem);
                failed.add(name);
                return null;
            }
            // The mirror is applied to the parent before this pose's own slots go on top, so those
            // slots are not flipped.
            if (r.mirror()) base = base.mirrored(name);
        }

        // Per part: the base's angles with only the keys this pose names
        // replaced; parts at rest are left out.
        Map<Pose.Part, Pose.Angles> merged = new EnumMap<>(Pose.Part.class);
        // Every part is visited, not only the ones named here, so untouched parts are copied from
        // the base.
        for (Pose.Part p : Pose.Part.values()) {
            Pose.Angles a = base.of(p);
            double[] own = r.own().get(p);
            if (own != null) {
                // Only slots set here replace the parent's; for a parent right arm at pitch 20 and
                // yaw 10, own {pitch: 45} gives pitch 45 and yaw 10, with roll and bend taken from
                // the parent.
                a = new Pose.Angles(pick(own[0], a.pitch()), pick(own[1], a.yaw()),
                        pick(own[2], a.roll()), pick(own[3], a.bend()));
            }
            // Parts equal to Pose.Angles.NONE are left out of the map.
            if (!a.equals(Pose.Angles.NONE)) merged.put(p, a);
        }
        Pose p = new Pose(name, merged);
        resolved.put(name, p);
        return p;
    }

    private static int levels(String name, Map<String, Raw> raws) {
        int n = 0;
        // Assumes every name on the chain is in raws, which the successful resolve of that chain
        // guarantees.
        for (String p = raws.get(name).parent(); p != null; p = raws.get(p).parent()) n++;
        return n;
    }

    private static double pick(double own, double inherited) {
        return Double.isNaN(own) ? inherited : own;
    }

    private static Pose.Part part(String key) {
        for (Pose.Part p : Pose.Part.values()) {
            // A linear scan that ignores case, returning null for an unknown key so read can
            // report it.
            if (p.key().equalsIgnoreCase(key)) return p;
        }
        return null;
    }
}
