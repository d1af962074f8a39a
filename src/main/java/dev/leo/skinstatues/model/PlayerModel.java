/*
 * Builds the box segments of a player statue in 1/16-block units, with the feet at y=0 and the top
 * of the head at y=32. Each segment carries its texture origins and a Transform into model space.
 * The head and arms hang off the body transform, while the legs use the identity. Each limb is
 * split at its middle into an upper and a lower half, and the two halves share a cut plane so a
 * bend leaves no gap. Pose supplies the rotations and the bends.
 */
package dev.leo.skinstatues.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the segments of the player model: body, head, limbs in two halves
 * with a bend, and the optional cape.
 */
final class PlayerModel {

    private static final double LIMB_LENGTH = 12, HALF = 6; // a limb's length and half of it

    private PlayerModel() {}

    static List<Segment> segments(boolean slim, Pose pose, boolean withCape) {
        List<Segment> out = new ArrayList<>();

        // The body pivots at y=12, the hip height where the legs end, so a body rotation swings
        // the torso, head and arms but leaves the legs standing.
        Transform body = Transform.around(new Vec3(0, 12, 0), pose.rotation(Pose.Part.BODY));

        out.add(box("body", -4, 12, -2, 4, 24, 2, 16, 16, 16, 32, body));

        // The head rotation around the neck at y=24 is applied first and the body transform after
        // it, so the head follows the torso.
        Transform head = body.then(Transform.around(new Vec3(0, 24, 0), pose.rotation(Pose.Part.HEAD)));
        out.add(box("head", -4, 24, -4, 4, 32, 4, 0, 0, 32, 0, head));

        // Slim arms are 3 wide instead of 4; each arm starts at the torso edge x=±4 and extends
        // outward by this width.
        double arm = slim ? 3 : 4;
        // The four ints are the base-layer (u, v) and overlay (ou, ov) texture origins. The
        // shoulder pivot sits at y=22, two units below the top of the arm.
        limb(out, pose, Pose.Part.RIGHT_ARM, -4 - arm, -4, 12, 40, 16, 40, 32, new Vec3(-5, 22, 0), body);
        limb(out, pose, Pose.Part.LEFT_ARM,   4,        4 + arm, 12, 32, 48, 48, 48, new Vec3(5, 22, 0), body);
        limb(out, pose, Pose.Part.RIGHT_LEG, -4, 0, 0,  0, 16, 0, 32, new Vec3(-2, 12, 0), Transform.IDENTITY);
        limb(out, pose, Pose.Part.LEFT_LEG,   0, 4, 0, 16, 48, 0, 48, new Vec3(2, 12, 0), Transform.IDENTITY);

        // The cape is a 10x16x1 slab behind the body. Its texture rows are limited to y 8..24, and
        // its overlay origin of -1 gives it no overlay layer.
        if (withCape) {
            // The cape hangs from the back, turned 180° so its outer face is behind.
            Transform cape = body
                    .then(Transform.around(new Vec3(0, 24, -2), pose.rotation(Pose.Part.CAPE)))
                    .then(new Transform(Mat3.rotY(180), Vec3.ZERO));
            double[] min = {-5, 8, 2}, max = {5, 24, 3};
            out.add(new Segment("cape", min, max, min.clone(), max.clone(), all(),
                    8, 24, null, null, 0, 0, -1, -1, true, false, cape));
        }

        return out;
    }

    private static Segment box(String name, double x0, double y0, double z0, double x1, double y1, double z1,
                               int u, int v, int ou, int ov, Transform toModel) {
        double[] min = {x0, y0, z0}, max = {x1, y1, z1};
        return new Segment(name, min, max, min.clone(), max.clone(), all(),
                y0, y1, null, null, u, v, ou, ov, false, false, toModel);
    }

    private static void limb(List<Segment> out, Pose pose, Pose.Part part,
                             double x0, double x1, double y0,
                             int u, int v, int ou, int ov, Vec3 shoulder, Transform torso) {
        // Every limb is 12 tall and 4 deep. An arm starting at y=12 has its elbow plane at y=18; a
        // leg starting at y=0 has its knee at y=6.
        double y1 = y0 + LIMB_LENGTH, z0 = -2, z1 = 2;
        double elbowY = y1 - HALF;
        Vec3 elbow = new Vec3((x0 + x1) / 2, elbowY, 0);

        Transform shoulderT = torso.then(Transform.around(shoulder, pose.rotation(part)));
        Mat3 bend = pose.bend(part);
        Vec3 up = new Vec3(0, 1, 0);
        // Bisects straight up and the bent lower half's downward direction, so the two halves meet
        // on the plane midway between them. No bend gives (0,1,0), a flat cut; a bend of 90° turns
        // (0,-1,0) into (0,0,-1), giving the normal (0,1,1)/√2.
        Vec3 upNormal = up.sub(bend.mul(new Vec3(0, -1, 0))).normalize();

        // Both halves share texture bounds covering the whole straight limb, so UVs are computed
        // as if the limb were unbent.
        double[] tmin = {x0, y0, z0}, tmax = {x1, y1, z1};

        // Upper half: the bottom face is the cut at the bend, not a real edge.
        boolean[] seamReal = all();
        seamReal[Segment.NEG_Y] = false;
        // The box extends 12 below the elbow, so the cut plane, not the box, decides where the
        // upper half ends when a bend tilts that plane.
        out.add(new Segment(part.key() + ".upper", new double[]{x0, elbowY - LIMB_LENGTH, z0}, new double[]{x1, y1, z1},
                tmin, tmax, seamReal, elbowY, y1, elbow, upNormal,
                u, v, ou, ov, false, false, shoulderT));

        // The cut's normal in the space of the lower half, which turns with the bend.
        Vec3 lowerNormal = bend.transpose().mul(upNormal).scale(-1);
        boolean[] seamRealLower = all();
        seamRealLower[Segment.POS_Y] = false;
        // The sole flag is !part.arm(), so only the lower leg's bottom face keeps its overlay from
        // growing outward. The transform applies the elbow bend before the shoulder rotation.
        out.add(new Segment(part.key() + ".lower", new double[]{x0, y0, z0}, new double[]{x1, elbowY + LIMB_LENGTH, z1},
                tmin, tmax, seamRealLower, y0, elbowY, elbow, lowerNormal,
                u, v, ou, ov, false, !part.arm(),
                shoulderT.then(Transform.around(elbow, bend))));
    }

    private static boolean[] all() {
        return new boolean[]{true, true, true, true, true, true};
    }
}
