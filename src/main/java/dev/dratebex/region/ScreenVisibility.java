/*
 * intersects rejects a box only when all eight projected corners lie outside the same clip plane,
 * and keeps it whenever a corner projects to a non-finite value.
 */
package dev.dratebex.region;

import org.joml.Matrix4d;
import org.joml.Vector4d;

/** Conservative visibility tests for one selected display. */
public final class ScreenVisibility {
    public static boolean intersects(Matrix4d projection, double minX, double minY, double minZ,
                                     double maxX, double maxY, double maxZ) {
        // Uses six bits, one per clip plane. ANDing each corner's outcodes leaves a bit set only
        // if every corner is outside that plane.
        int outside = 63;
        for (int corner = 0; corner < 8; ++corner) {
            Vector4d p = projection.transform(new Vector4d(
                    (corner & 1) == 0 ? minX : maxX,
                    (corner & 2) == 0 ? minY : maxY,
                    (corner & 4) == 0 ? minZ : maxZ, 1));
            if (!Double.isFinite(p.x) || !Double.isFinite(p.y)
                    || !Double.isFinite(p.z) || !Double.isFinite(p.w)) return true;
            // Do not cull from floating-point perturbation at screen edges.
            double tolerance = .02 * Math.abs(p.w) + 1.0e-4;
            outside &= (p.x < -p.w - tolerance ? 1 : 0) | (p.x > p.w + tolerance ? 2 : 0)
                    | (p.y < -p.w - tolerance ? 4 : 0) | (p.y > p.w + tolerance ? 8 : 0)
                    | (p.z < -p.w - tolerance ? 16 : 0) | (p.z > p.w + tolerance ? 32 : 0);
        }
        // Zero means no single plane excludes all corners, so the box is kept even though it may
        // still miss the view.
        return outside == 0;
    }
}
