/*
 * Rigid transform x ↦ r·x + t. around builds a rotation about a pivot, and then composes with the
 * inner transform applied first. inverse relies on r being a rotation, so that its transpose
 * undoes it.
 */
package dev.leo.skinstatues.model;

/** Rotation + translation. */
public record Transform(Mat3 r, Vec3 t) {

    public static final Transform IDENTITY = new Transform(Mat3.IDENTITY, Vec3.ZERO);

    public static Transform around(Vec3 pivot, Mat3 r) {
        return new Transform(r, pivot.sub(r.mul(pivot)));
    }

    public Vec3 apply(Vec3 v) {
        return r.mul(v).add(t);
    }

    /** Applies the inner one first. */
    public Transform then(Transform inner) {
        return new Transform(r.mul(inner.r), r.mul(inner.t).add(t));
    }

    public Transform inverse() {
        Mat3 rt = r.transpose();
        return new Transform(rt, rt.mul(t).scale(-1));
    }
}
