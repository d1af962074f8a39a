/*
 * Converts a posed player model and its skin texture into a sparse voxel grid. run walks each
 * segment box from PlayerModel and maps every candidate world cell back into that segment's pixel
 * space. Cells near a real face get a box-averaged base texel; cells outside the base box but
 * inside the extruded margin get the outer-layer texture via overlay. Every write goes through put
 * into one shared map keyed by packed cell coordinates, where priority and depth decide which
 * segment wins a contested cell. grid then unpacks the keys and raises the model so its lowest
 * cell sits at y = 0.
 */
package dev.leo.skinstatues.model;

import dev.leo.skinstatues.skin.Skin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the player model geometry and a pixel skin into one voxel point
 * cloud. Every cell is a cube whose edge equals the render scale.
 * Texture rectangles follow the cube UV unfolding from
 * {@link Segment#uv}. Capes work the same way, sampled in cape-pixel space.
 */
public final class Voxelizer {

    /** Options for one voxelization run. */
    public record Options(
            /** Target model height in blocks. */
            double height,
            /** Compass yaw the front has to face. */
            double facingYaw,
            /** Paint the hat..jacket outer layer on top. */
            boolean overlay,
            /** Thickness of that layer in Minecraft pixels. */
            double overlayDepth,
            /** Paint threshold of the overlay, 0..255. */
            int alpha,
            /** Also voxelize the cape plate. */
            boolean cape) {

        /**
         * Blocks per model pixel, since the model is 32 pixels tall: a height of 16 gives 0.5, so
         * one voxel spans two skin pixels.
         */
        public double scale() {
            return height / 32.0;
        }
    }

    private Voxelizer() {
    }

    /**
     * Current winner for one cell: its color, the priority of the pass that wrote it (OVERLAY 1,
     * CAPE 2, BASE 3, higher wins) and the depth that breaks ties at equal priority.
     */
    private static final class Cell {
        int argb;
        int prio;
        double depth;
    }

    /** Runs the voxelization over the segment boxes of the pose. */
    public static VoxelGrid run(Skin skin, Pose pose, Options o) {
        double s = o.scale();
        // The outer layer becomes its own cells only if it is at least half a voxel thick; depth 1
        // at scale 0.25 gives 0.25, so it is painted onto the base instead.
        boolean extrude = o.overlay() && o.overlayDepth() * s >= 0.5;
        if (extrude && skin.hasHat(o.alpha())) {
            // reserve a top slab within the height for the extruded hat layer
            // At least one block is reserved; with height 32, depth 4 and scale 1 the top is 4 and
            // the scale becomes 28 / 32 = 0.875.
            double top = Math.max(o.overlayDepth() * s, 1.0);
            // If less than 8 blocks would remain, the original scale is kept.
            if (o.height() - top >= 8.0) {
                s = (o.height() - top) / 32.0;
            }
        }
        // facing turns model space toward the requested yaw, and its transpose is used to undo
        // that rotation for cell centers.
        Mat3 facing = Mat3.rotY(-o.facingYaw());
        Mat3 unfacing = facing.transpose();
        // an overlay that is not extruded is painted onto the base cells
        boolean paint = o.overlay() && !extrude;
        // An extruded layer is at least 1/s pixels, one voxel, thick so it can reach a cell
        // center; depth 0.5 at scale 0.5 widens to 2 pixels.
        double thick = extrude ? Math.max(o.overlayDepth(), 1.0 / s) : 0;

        // Shared by all segments so overlapping parts are resolved in put rather than overwritten.
        Map<Long, Cell> cells = new HashMap<>();
        for (Segment seg : PlayerModel.segments(skin.slim(), pose,
                o.cape() && skin.hasCape())) {
            // Copied because the box is widened below and the segment's own arrays must stay
            // untouched.
            double[] min = seg.min.clone();
            double[] max = seg.max.clone();
            // guarantee one cell per axis
            for (int a = 0; a < 3; a++) {
                // An axis thinner than one voxel is widened symmetrically about its center; a
                // 1-pixel cape at scale 0.25 becomes 4 pixels wide.
                double need = 1.0 / s;
                if (max[a] - min[a] < need) {
                    double c = (min[a] + max[a]) / 2;
                    min[a] = c - need / 2;
                    max[a] = c + need / 2;
                }
            }
            // Segments without an outer layer get no extrusion margin.
            double t = seg.hasOverlay() ? thick : 0;
            double[] lo = new double[3];
            double[] hi = new double[3];
            for (int a = 0; a < 3; a++) {
                // inflate is indexed by face, the even index for the min side and the odd one for
                // the max side of each axis; only flagged sides grow by t.
                lo[a] = min[a] - (seg.inflate[2 * a] ? t : 0);
                hi[a] = max[a] + (seg.inflate[2 * a + 1] ? t : 0);
            }
            // The inverse maps cell centers back into the segment's local pixel box for the
            // containment tests.
            Transform inv = seg.toModel.inverse();

            // only cells within one voxel of a real face are painted
            double shell = 1.0 / s;
            // A cape thinner than two voxels shows only its outer face.
            boolean outerOnly = seg.cape
                    && (max[2] - min[2]) * s < 2;
            // bounds gives a loose cell range around the rotated box; exact membership is decided
            // per cell below.
            int[] box = bounds(seg.toModel, facing, s, lo, hi);
            for (int i = box[0]; i <= box[3]; i++) {
                for (int j = box[1]; j <= box[4]; j++) {
                    for (int k = box[2]; k <= box[5]; k++) {
                        Vec3 c = new Vec3(i + 0.5, j + 0.5, k + 0.5);
                        // The cell center is un-rotated by the facing, divided by the scale into
                        // model pixels, then taken into the segment's local frame.
                        Vec3 p = inv.apply(unfacing.mul(c).scale(1.0 / s));
                        if (!within(p, lo, hi) || !seg.onMiterSide(p)) {
                            continue;
                        }
                        // Inside the base box the nearest real face supplies the texture;
                        // otherwise the cell lies only in the extrusion margin.
                        if (within(p, min, max)) {
                            int face = -1;
                            double depth = Double.MAX_VALUE;
                            // Capes test the faces in reverse order, so ties
                            // go to the later faces.
                            for (int q = 0; q < 6; q++) {
                                // Faces are numbered axis * 2 plus side, as in inside. Only faces
                                // flagged real compete, and the strict < keeps the first face met
                                // on a tie.
                                int f = seg.cape ? 5 - q : q;
                                if (seg.real[f]) {
                                    double d = inside(f, p, min, max);
                                    if (d < depth) {
                                        depth = d;
                                        face = f;
                                    }
                                }
                            }
                            // Cells deeper than the shell stay empty.
                            if (depth > shell + 1e-9) {
                                continue;
                            }
                            // For a thin cape, NEG_Z is swapped for POS_Z, so both sides of the
                            // plate show the POS_Z texture.
                            if (outerOnly && face == Segment.NEG_Z) {
                                face = Segment.POS_Z;
                            }
                            // A zero color means no usable texel, and the cell is left unwritten
                            // so another segment may still fill it.
                            int color = base(skin, seg, face, p, s, paint, o.alpha());
                            if (color != 0) {
                                put(cells, i, j, k, color,
                                        seg.cape ? CAPE : BASE, depth);
                            }
                        } else if (t > 0) {
                            // Only reachable when extrusion is on, because t is 0 otherwise.
                            overlay(cells, skin, seg, p, i, j, k, s, o.alpha(), min, max);
                        }
                    }
                }
            }
        }
        return grid(cells, s);
    }

    /**
     * Overlay cell outside the base box: the faces it lies outside of are
     * tried from the farthest outward one on, and the first that yields a
     * color wins.
     */
    private static void overlay(Map<Long, Cell> cells, Skin skin, Segment seg,
            Vec3 p, int i, int j, int k, double s, int alpha, double[] min, double[] max) {
        // Gathers the inflated faces the point lies beyond, with the distance beyond each; a
        // corner cell can be beyond at most three, one per axis.
        int[] order = new int[6];
        double[] out = new double[6];
        int n = 0;
        for (int f = 0; f < 6; f++) {
            double d = -inside(f, p, min, max); // distance outside the base box
            if (seg.inflate[f] && d > 0) {
                order[n] = f;
                out[n++] = d;
            }
        }
        // Orders the faces by descending distance, so the face the point sticks out of most is
        // tried first.
        for (int a = 0; a < n; a++) { // short selection sort, <= 3 entries
            for (int b = a + 1; b < n; b++) {
                if (out[b] > out[a]) {
                    double td = out[a];
                    out[a] = out[b];
                    out[b] = td;
                    int tc = order[a];
                    order[a] = order[b];
                    order[b] = tc;
                }
            }
        }
        // The recorded depth is the distance outside the box, so among overlay cells the one
        // nearer the base box wins in put.
        for (int a = 0; a < n; a++) {
            int color = sample(skin, seg, order[a], p, s, seg.overU, seg.overV, alpha);
            if (color != 0) {
                put(cells, i, j, k, color, OVERLAY, out[a]);
                return;
            }
        }
    }

    /**
     * Box average of the base texture. When painting, an overlay texel at or
     * above the alpha threshold replaces the base texel.
     */
    private static int base(Skin skin, Segment seg, int face, Vec3 p, double s,
            boolean paint, int alpha) {
        // Per the texel calls below, r holds the origin, position within the face and face size
        // for x at indexes 0, 2, 4 and for y at 1, 3, 5.
        double[] r = seg.uv(face, p, seg.baseU, seg.baseV);
        // Offset from the base rectangle to the outer-layer rectangle, used to read the overlay
        // texel at the same spot.
        int dx = seg.overU - seg.baseU;
        int dy = seg.overV - seg.baseV;
        boolean withOverlay = paint && seg.hasOverlay();
        long sr = 0, sg = 0, sb = 0;
        int count = 0;
        // When a voxel covers more than one pixel (s < 1) the face is sampled on a steps by steps
        // grid spanning 1/s pixels; at s = 0.25 that is 16 samples.
        int steps = s >= 1 ? 1 : (int) Math.ceil(1.0 / s);
        double span = s >= 1 ? 0 : 1.0 / s;
        for (int a = 0; a < steps; a++) {
            for (int b = 0; b < steps; b++) {
                int x = texel(r[0], r[2] + offset(a, steps, span), r[4]);
                int y = texel(r[1], r[3] + offset(b, steps, span), r[5]);
                // Capes read cape pixels, but the overlay test below always reads skin pixels.
                int c = seg.cape ? skin.capePixel(x, y) : skin.pixel(x, y);
                if (withOverlay) {
                    int over = skin.pixel(x + dx, y + dy);
                    if (over >>> 24 >= alpha) {
                        c = over;
                    }
                }
                if (c >>> 24 >= 128) { // half transparent counts as a hole
                    sr += (c >> 16) & 0xff;
                    sg += (c >> 8) & 0xff;
                    sb += c & 0xff;
                    count++;
                }
            }
        }
        // Capes need at least half their samples opaque, body parts only one; 7 opaque samples out
        // of 16 drop a cape cell but keep a body cell.
        if (count == 0 || (count * 2 < steps * steps && seg.cape)) {
            return 0;
        }
        // Channel averages are packed with full alpha, so the result is never zero when count is
        // positive.
        return 0xff000000 | ((int) (sr / count) << 16) | ((int) (sg / count) << 8)
                | (int) (sb / count);
    }

    /** Box average at an explicit texture origin, used for overlays. */
    private static int sample(Skin skin, Segment seg, int face, Vec3 p, double s,
            int u0, int v0, int alpha) {
        double[] r = seg.uv(face, p, u0, v0);
        int steps = s >= 1 ? 1 : (int) Math.ceil(1.0 / s);
        double span = s >= 1 ? 0 : 1.0 / s;
        long sr = 0, sg = 0, sb = 0;
        int count = 0;
        for (int a = 0; a < steps; a++) {
            for (int b = 0; b < steps; b++) {
                int c = skin.pixel(texel(r[0], r[2] + offset(a, steps, span), r[4]),
                        texel(r[1], r[3] + offset(b, steps, span), r[5]));
                // Opacity here uses the caller's alpha threshold instead of the fixed 128 in base.
                if (c >>> 24 >= alpha) {
                    sr += (c >> 16) & 0xff;
                    sg += (c >> 8) & 0xff;
                    sb += c & 0xff;
                    count++;
                }
            }
        }
        // Fewer than half opaque samples yield no color, so sparse overlay edges leave no cell; 16
        // samples need at least 8.
        if (count * 2 < steps * steps || count == 0) {
            return 0;
        }
        return 0xff000000 | ((int) (sr / count) << 16) | ((int) (sg / count) << 8)
                | (int) (sb / count);
    }

    private static double offset(int a, int steps, double span) {
        // Centers of equal sub-cells across span around the point: steps 4 and span 4 give -1.5,
        // -0.5, 0.5 and 1.5.
        return steps == 1 ? 0 : ((a + 0.5) / steps - 0.5) * span;
    }

    private static int texel(double origin, double u, double size) {
        // Floors the position and clamps it to 0..size-1, so samples past a face edge reuse the
        // edge texel; u = -0.5 gives 0 and u = 8.2 on a size-8 face gives 7.
        int k = (int) Math.floor(u);
        if (k < 0) {
            k = 0;
        }
        if (k > size - 1) {
            k = (int) size - 1;
        }
        return (int) origin + k;
    }

    /** Signed distance from the face plane into the box, pixel units. */
    private static double inside(int face, Vec3 p, double[] min, double[] max) {
        // Even faces are the min side of axis face / 2 and odd faces the max side; the result is
        // negative for points outside that side.
        int axis = face / 2;
        double v = p.get(axis);
        return face % 2 == 0 ? v - min[axis] : max[axis] - v;
    }

    private static boolean within(Vec3 p, double[] min, double[] max) {
        // Half-open on every axis, so a point exactly on a max plane counts as outside.
        return p.x() >= min[0] && p.x() < max[0] && p.y() >= min[1]
                && p.y() < max[1] && p.z() >= min[2] && p.z() < max[2];
    }

    /** Voxel bounding box of a pixel box, with one cell of headroom. */
    private static int[] bounds(Transform t, Mat3 facing, double s,
            double[] lo, double[] hi) {
        double[] bmin = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] bmax = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        // All eight corners are transformed because after rotation any of them can be extreme.
        for (int c = 0; c < 8; c++) {
            Vec3 corner = new Vec3((c & 1) == 0 ? lo[0] : hi[0],
                    (c & 2) == 0 ? lo[1] : hi[1], (c & 4) == 0 ? lo[2] : hi[2]);
            Vec3 w = facing.mul(t.apply(corner)).scale(s);
            for (int a = 0; a < 3; a++) {
                bmin[a] = Math.min(bmin[a], w.get(a));
                bmax[a] = Math.max(bmax[a], w.get(a));
            }
        }
        // The minimum gets one extra cell below its floor, while ceil on the maximum already
        // includes the cell containing it.
        return new int[] {(int) Math.floor(bmin[0]) - 1, (int) Math.floor(bmin[1]) - 1,
            (int) Math.floor(bmin[2]) - 1, (int) Math.ceil(bmax[0]),
            (int) Math.ceil(bmax[1]), (int) Math.ceil(bmax[2])};
    }

    private static void put(Map<Long, Cell> cells, int x, int y, int z, int argb,
            int prio, double depth) {
        // A fresh Cell has priority 0, below every caller's priority, so the first write to a cell
        // always lands.
        Cell c = cells.computeIfAbsent(VoxelGrid.key(x, y, z), k -> new Cell());
        // Higher priority wins; at equal priority the smaller depth wins and an equal depth keeps
        // the earlier write, so a base cell is never replaced by a cape or overlay cell.
        if (c.prio > prio || (c.prio == prio && c.depth <= depth)) {
            return;
        }
        c.argb = argb;
        c.prio = prio;
        c.depth = depth;
    }

    private static VoxelGrid grid(Map<Long, Cell> cells, double scale) {
        int n = cells.size();
        int[] xs = new int[n];
        int[] ys = new int[n];
        int[] zs = new int[n];
        int[] colors = new int[n];
        int i = 0;
        // With no cells minY stays 0, so an empty map gives an empty, unshifted grid.
        int minY = n == 0 ? 0 : Integer.MAX_VALUE;
        for (Map.Entry<Long, Cell> e : cells.entrySet()) {
            long key = e.getKey();
            // Each key holds three 21-bit fields biased by VoxelGrid.OFF; subtracting the bias
            // restores signed values, so a field of 0x100003 becomes 3.
            xs[i] = (int) ((key >>> 42) & 0x1fffff) - VoxelGrid.OFF;
            ys[i] = (int) ((key >>> 21) & 0x1fffff) - VoxelGrid.OFF;
            zs[i] = (int) (key & 0x1fffff) - VoxelGrid.OFF;
            colors[i] = e.getValue().argb;
            minY = Math.min(minY, ys[i]);
            i++;
        }
        for (int k = 0; k < n; k++) {
            ys[k] -= minY; // the lowest cell sits at y = 0
        }
        // -minY, the amount every y was raised, is passed along with the shifted coordinates.
        return new VoxelGrid(xs, ys, zs, colors, -minY, scale);
    }

    /** The segments that run voxelizes for this skin and pose. */
    static List<Segment> segmentsFor(Skin skin, Pose pose, boolean cape) {
        // Uses the same segment choice as run, so callers see exactly the boxes that get
        // voxelized.
        return PlayerModel.segments(skin.slim(), pose, cape && skin.hasCape());
    }

    /**
     * Priorities for put: base beats cape, and cape beats overlay.
     */
    private static final int CAPE = 2;
    private static final int BASE = 3;
    private static final int OVERLAY = 1;
}
