/*
 * Immutable 3D vector in model pixel units, used for points, pivots and plane normals. Every
 * operation returns a new vector; get reads a component by axis index, which lets the voxelizer
 * loop over x, y and z.
 */
package dev.leo.skinstatues.model;

/** Immutable 3D vector. */
public record Vec3(double x, double y, double z) {

    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public Vec3 add(Vec3 o) {
        return new Vec3(x + o.x, y + o.y, z + o.z);
    }

    public Vec3 sub(Vec3 o) {
        return new Vec3(x - o.x, y - o.y, z - o.z);
    }

    public Vec3 scale(double k) {
        return new Vec3(x * k, y * k, z * k);
    }

    public double dot(Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    /** The same direction with length 1; the zero vector stays zero. */
    public Vec3 normalize() {
        double len = Math.sqrt(dot(this));
        return len == 0 ? this : scale(1 / len);
    }

    /** Component by axis: 0 is x, 1 is y, 2 is z. */
    public double get(int axis) {
        return axis == 0 ? x : axis == 1 ? y : z;
    }
}
