package dev.dratebex.region;

import org.joml.Vector3d;

/** Shared tracer geometry helpers. */
public final class AimingGeometry {
    /** Clips a rendered segment: endpoints behind the eye are unusable and must not be projected. */
    public static boolean clip(Vector3d a, Vector3d b, Vector3d eyeDirection) {
        // Both endpoints are moved to this plane in front of the eye.
        final double near = 0.05;
        double da = a.dot(eyeDirection), db = b.dot(eyeDirection);
        // The whole segment is behind the near plane, so nothing is drawn.
        if (da < near && db < near) return false;
        Vector3d delta = new Vector3d(b).sub(a);
        // The interpolation is taken along the original delta, so each endpoint is clipped against
        // the unmodified segment.
        if (da < near) a.fma((near - da) / (db - da), delta);
        if (db < near) b.fma((near - db) / (db - da), delta);
        // Rejects NaN or infinite results, for example an eyeDirection that is not finite.
        return a.isFinite() && b.isFinite();
    }
}
