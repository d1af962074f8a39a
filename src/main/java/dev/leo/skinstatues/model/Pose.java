/*
 * Named set of per-part angles in degrees, which PlayerModel turns into rotation matrices. A part
 * without an entry uses all-zero angles, so STANDING, with an empty map, is the neutral pose.
 * rotation applies a sign convention for each part, and mirrored swaps the sides with matching
 * sign changes.
 */
package dev.leo.skinstatues.model;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * A named pose: pitch, yaw, roll and bend in degrees for each part.
 */
public record Pose(String name, Map<Pose.Part, Pose.Angles> parts) {

    /**
     * opposite swaps the left and right limbs and maps head, body and cape to themselves. bendKey
     * names a limb's joint and is null for the other parts.
     */
    public enum Part {
        HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG, CAPE;

        public String key() { return name().toLowerCase(Locale.ROOT); }
        public boolean limb() { return this == RIGHT_ARM || this == LEFT_ARM || this == RIGHT_LEG || this == LEFT_LEG; }
        public boolean arm() { return this == RIGHT_ARM || this == LEFT_ARM; }
        public boolean left() { return this == LEFT_ARM || this == LEFT_LEG; }
        public Part opposite() {
            return switch (this) {
                case RIGHT_ARM -> LEFT_ARM;
                case LEFT_ARM -> RIGHT_ARM;
                case RIGHT_LEG -> LEFT_LEG;
                case LEFT_LEG -> RIGHT_LEG;
                default -> this;
            };
        }
        public String bendKey() { return arm() ? "elbow" : limb() ? "knee" : null; }
    }

    public record Angles(double pitch, double yaw, double roll, double bend) {
        public static final Angles NONE = new Angles(0, 0, 0, 0);
    }

    public static final Pose STANDING = new Pose("standing", Map.of());

    public Pose {
        // The EnumMap copy constructor rejects an empty map that is not an EnumMap, hence the
        // Map.of() branch. Otherwise the copy keeps later changes to the caller's map out of the
        // pose.
        parts = parts.isEmpty() ? Map.of() : new EnumMap<>(parts);
    }

    public Angles of(Part p) {
        return parts.getOrDefault(p, Angles.NONE);
    }

    /**
     * Mirrors the pose: swaps the sides and negates the yaw; the roll is negated only
     * outside the limbs, because {@link #rotation} already negates it by side.
     */
    public Pose mirrored(String mirrorName) {
        Map<Part, Angles> out = new EnumMap<>(Part.class);
        for (var e : parts.entrySet()) {
            Part p = e.getKey();
            Angles a = e.getValue();
            // Example: a right arm with yaw 20 and roll 10 becomes a left arm with yaw -20 and
            // roll 10. rotation negates the roll only on the right side, so the effective roll
            // changes from -10 to 10.
            out.put(p.opposite(), new Angles(a.pitch(), -a.yaw(),
                    p.limb() ? a.roll() : -a.roll(), a.bend()));
        }
        return new Pose(mirrorName, out);
    }

    /**
     * The part's rotation: Z (roll) · Y (yaw) · X (pitch). Limbs negate the
     * pitch and, on the right side, the roll; the other parts negate only the roll.
     */
    public Mat3 rotation(Part p) {
        Angles a = of(p);
        double pitch, roll;
        if (p.limb()) {
            pitch = -a.pitch();
            roll = p.left() ? a.roll() : -a.roll();
        } else if (p == Part.CAPE) {
            pitch = a.pitch();
            roll = -a.roll();
        } else {
            pitch = a.pitch();
            roll = -a.roll();
        }
        // As a product rotZ·rotY·rotX applied to a point, the pitch turns first, then the yaw,
        // then the roll.
        return Mat3.rotZ(roll).mul(Mat3.rotY(a.yaw())).mul(Mat3.rotX(pitch));
    }

    /** Bend of the elbow or knee around X; an arm bends the opposite way from a leg. */
    public Mat3 bend(Part p) {
        double deg = of(p).bend();
        // Zero bend gives the identity. A bend of 90 turns an arm's lower half by rotX(-90) and a
        // leg's by rotX(90).
        return p.arm() ? Mat3.rotX(-deg) : Mat3.rotX(deg);
    }
}
