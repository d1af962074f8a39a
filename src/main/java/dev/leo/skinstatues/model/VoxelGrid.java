/*
 * Stores the statue's voxels as parallel arrays of coordinates and colors. The occupied x and z
 * range and the top y are computed once at construction. key packs a coordinate triple into one
 * long, offsetting each axis by OFF so that values from -OFF to OFF-1 become non-negative 21-bit
 * fields.
 */
package dev.leo.skinstatues.model;

/**
 * The model's voxels, each with its color, and the bounds of the grid.
 */
public final class VoxelGrid {

    private final int[] xs, ys, zs, colors;
    private final int minX, maxX, maxY, minZ, maxZ, shift;
    private final double scale;

    static final int OFF = 1 << 20;

    VoxelGrid(int[] xs, int[] ys, int[] zs, int[] colors, int shift, double scale) {
        this.shift = shift;
        this.scale = scale;
        this.xs = xs; this.ys = ys; this.zs = zs; this.colors = colors;
        // With no voxels the bounds keep these sentinel values, which is why height() checks size
        // first and returns 0. The lowest y is not tracked.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < xs.length; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            maxY = Math.max(maxY, ys[i]);
            minZ = Math.min(minZ, zs[i]);
            maxZ = Math.max(maxZ, zs[i]);
        }
        this.minX = minX; this.maxX = maxX; this.maxY = maxY;
        this.minZ = minZ; this.maxZ = maxZ;
    }

    public int size() { return xs.length; }
    public int x(int i) { return xs[i]; }
    public int y(int i) { return ys[i]; }
    public int z(int i) { return zs[i]; }
    public int color(int i) { return colors[i]; }
    public int shift() { return shift; }
    public double scale() { return scale; }

    /** Largest y + 1, or 0 without voxels. */
    public int height() { return size() == 0 ? 0 : maxY + 1; }
    public int minX() { return minX; }
    public int maxX() { return maxX; }
    public int minZ() { return minZ; }
    public int maxZ() { return maxZ; }

    /** Packs x, y and z, offset by OFF, into 21 bits each. */
    public static long key(int x, int y, int z) {
        // Example: (0, 0, 0) puts OFF, which is 1048576, into each field, at bit 42, bit 21 and
        // bit 0.
        return ((long) (x + OFF) << 42) | ((long) (y + OFF) << 21) | (z + OFF);
    }
}
