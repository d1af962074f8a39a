/*
 * Immutable row-major 3x3 matrix used for rotations. rotX, rotY and rotZ build the standard axis
 * rotations from degrees, mul composes matrices or transforms a vector, and transpose undoes a
 * pure rotation. Sine and cosine values within 1e-12 of an integer are snapped to it, so
 * quarter-turn rotations come out exact.
 */
package dev.leo.skinstatues.model;

/** A 3x3 matrix in row order. Fully immutable. */
public record Mat3(double a, double b, double c,
                   double d, double e, double f,
                   double g, double h, double i) {

    public static final Mat3 IDENTITY = new Mat3(1, 0, 0, 0, 1, 0, 0, 0, 1);

    public static Mat3 rotX(double deg) {
        double r = Math.toRadians(deg), co = cos(r), si = sin(r);
        return new Mat3(1, 0, 0, 0, co, -si, 0, si, co);
    }

    public static Mat3 rotY(double deg) {
        double r = Math.toRadians(deg), co = cos(r), si = sin(r);
        return new Mat3(co, 0, si, 0, 1, 0, -si, 0, co);
    }

    public static Mat3 rotZ(double deg) {
        double r = Math.toRadians(deg), co = cos(r), si = sin(r);
        return new Mat3(co, -si, 0, si, co, 0, 0, 0, 1);
    }

    /** cos(90°) is not 0 in double: that would turn into noise in a model of right angles. */
    private static double cos(double r) { return snap(Math.cos(r)); }

    private static double sin(double r) { return snap(Math.sin(r)); }

    /**
     * Rounds only values that are nearly integers: sin of 180° in radians is about 1.2e-16 and
     * becomes 0, while cos of 45° stays about 0.7071.
     */
    private static double snap(double v) {
        double nearest = Math.rint(v);
        return Math.abs(v - nearest) < 1e-12 ? nearest : v;
    }

    public Vec3 mul(Vec3 v) {
        return new Vec3(
                a * v.x() + b * v.y() + c * v.z(),
                d * v.x() + e * v.y() + f * v.z(),
                g * v.x() + h * v.y() + i * v.z());
    }

    /**
     * Row-by-column product. When the result is applied to a vector, m acts first and this matrix
     * second; Pose.rotation relies on this order.
     */
    public Mat3 mul(Mat3 m) {
        return new Mat3(
                a * m.a + b * m.d + c * m.g, a * m.b + b * m.e + c * m.h, a * m.c + b * m.f + c * m.i,
                d * m.a + e * m.d + f * m.g, d * m.b + e * m.e + f * m.h, d * m.c + e * m.f + f * m.i,
                g * m.a + h * m.d + i * m.g, g * m.b + h * m.e + i * m.h, g * m.c + h * m.f + i * m.i);
    }

    public Mat3 transpose() {
        return new Mat3(a, d, g, b, e, h, c, f, i);
    }

    /**
     * True when every entry is 0 or ±1 within 1e-9, which holds for rotations by multiples of 90°.
     * Only the entries are tested, not whether the matrix is a rotation.
     */
    public boolean axisAligned() {
        for (double v : new double[]{a, b, c, d, e, f, g, h, i}) {
            if (Math.abs(v) > 1e-9 && Math.abs(Math.abs(v) - 1) > 1e-9) return false;
        }
        return true;
    }
}
