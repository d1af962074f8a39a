/*
 * One box of the model: its position bounds, its texture bounds, which faces are real edges, an
 * optional cut plane, and the UV origins of its base and overlay layers. PlayerModel creates the
 * segments. onMiterSide tells whether a point stays in a bent half, and uv maps a point on a face
 * into the skin's box layout.
 */
package dev.leo.skinstatues.model;

/**
 * A box of the model with its area in the texture and, for limb halves, the cut
 * plane at the bend.
 */
final class Segment {

    /**
     * Face indices into real and inflate. Upper limb halves clear NEG_Y and lower halves clear
     * POS_Y, which are the faces at the cut.
     */
    static final int NEG_X = 0, POS_X = 1, NEG_Y = 2, POS_Y = 3, NEG_Z = 4, POS_Z = 5;

    final String name;
    /** Bounds in 1/16 of a block, of the box (position) and in the texture (UV). */
    final double[] min, max;
    final double[] tmin, tmax;
    /** Per face: true if it is a real edge, false if it is the cut at the bend. */
    final boolean[] real;
    /** Per face: whether the outer layer grows outward; the sole does not grow. */
    final boolean[] inflate;
    /**
     * The vertical slice of the texture this half uses; uv clamps y into it so each half samples
     * only its own rows.
     */
    final double yLo, yHi;
    /** The cut plane at the bend; null when there is no cut. */
    final Vec3 miterPoint, miterNormal;
    final int baseU, baseV, overU, overV;
    final boolean cape;
    final Transform toModel;

    Segment(String name, double[] min, double[] max, double[] tmin, double[] tmax, boolean[] real,
            double yLo, double yHi, Vec3 miterPoint, Vec3 miterNormal,
            int baseU, int baseV, int overU, int overV, boolean cape, boolean sole, Transform toModel) {
        this.name = name;
        this.min = min;
        this.max = max;
        this.tmin = tmin;
        this.tmax = tmax;
        this.real = real;
        // Cloned so that clearing the sole face leaves real untouched; the sole still counts as a
        // real edge.
        this.inflate = real.clone();
        if (sole) this.inflate[NEG_Y] = false;
        this.yLo = yLo;
        this.yHi = yHi;
        this.miterPoint = miterPoint;
        this.miterNormal = miterNormal;
        this.baseU = baseU;
        this.baseV = baseV;
        this.overU = overU;
        this.overV = overV;
        this.cape = cape;
        this.toModel = toModel;
    }

    /**
     * The cape passes -1 as its overlay origin, meaning it has no overlay layer.
     */
    boolean hasOverlay() { return overU >= 0; }

    /** Whether the point lies on the kept side of the cut plane. */
    boolean onMiterSide(Vec3 p) {
        // The 1e-9 tolerance keeps points lying on the plane, so both halves include the cut
        // itself.
        return miterNormal == null || p.sub(miterPoint).dot(miterNormal) >= -1e-9;
    }

    /**
     * UV of point {@code p} on face {@code face}, with the texture area starting at (u0, v0).
     * Returns {fu, fv, u, v, w, h}: the face's corner, the position within it and its size.
     */
    double[] uv(int face, Vec3 p, int u0, int v0) {
        // Follows the skin box layout. For the 8x8x8 head at (0,0): NEG_X starts at (0,8), POS_Z
        // at (8,8), POS_X at (16,8), NEG_Z at (24,8), POS_Y at (8,0), and the bottom at (16,0).
        double w = tmax[0] - tmin[0], h = tmax[1] - tmin[1], d = tmax[2] - tmin[2];
        // Clamping moves a point outside the texture box onto the nearest edge of the face, so the
        // lookup never leaves this segment's area.
        double x = clamp(p.x(), tmin[0], tmax[0]);
        double y = clamp(p.y(), Math.max(tmin[1], yLo), Math.min(tmax[1], yHi));
        double z = clamp(p.z(), tmin[2], tmax[2]);
        double fu, fv, u, v;
        switch (face) {
            case NEG_X -> { fu = u0;             fv = v0 + d;     u = z - tmin[2]; v = tmax[1] - y; w = d; }
            case POS_Z -> { fu = u0 + d;         fv = v0 + d;     u = x - tmin[0]; v = tmax[1] - y; }
            // On the POS_X and NEG_Z faces, u counts down from tmax, so the face's coordinate runs
            // backward relative to the opposite face.
            case POS_X -> { fu = u0 + d + w;     fv = v0 + d;     u = tmax[2] - z; v = tmax[1] - y; w = d; }
            case NEG_Z -> { fu = u0 + 2 * d + w; fv = v0 + d;     u = tmax[0] - x; v = tmax[1] - y; }
            case POS_Y -> { fu = u0 + d;         fv = v0;         u = x - tmin[0]; v = z - tmin[2]; h = d; }
            default    -> { fu = u0 + d + w;     fv = v0;         u = x - tmin[0]; v = tmax[2] - z; h = d; }
        }
        return new double[]{fu, fv, u, v, w, h};
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
