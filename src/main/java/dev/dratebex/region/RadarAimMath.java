/*
 * valid rejects non-finite eye positions and look vectors whose length falls outside 0.9–1.1.
 * distance clips the segment from a point to a target against a box and returns how far along that
 * segment the box begins.
 */
package dev.dratebex.region;

/** Validates camera vectors and measures entry into a ray-traced volume. */
public final class RadarAimMath {
    public static boolean valid(double x, double y, double z,
            double dx, double dy, double dz) {
        // The bounds 0.81 and 1.21 are 0.9² and 1.1². A NaN component makes lengthSq non-finite,
        // so the check fails.
        double lengthSq = dx * dx + dy * dy + dz * dz;
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                && Double.isFinite(lengthSq)
                && lengthSq > 0.81 && lengthSq < 1.21;
    }

    public static double distance(double x, double y, double z,
            double targetX, double targetY, double targetZ,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double[] point = {x, y, z};
        double[] direction = {targetX - x, targetY - y, targetZ - z};
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        // near and far are fractions of the segment, so a box that lies only beyond the target
        // counts as missed.
        double near = 0.0;
        double far = 1.0;
        for (int i = 0; i < 3; i++) {
            if (!Double.isFinite(point[i]) || !Double.isFinite(direction[i])
                    || !Double.isFinite(min[i]) || !Double.isFinite(max[i])
                    || min[i] > max[i]) {
                return Double.POSITIVE_INFINITY;
            }
            // A direction component this small is treated as parallel, so the point must already
            // lie inside that slab.
            if (Math.abs(direction[i]) < 1.0e-12) {
                if (point[i] < min[i] || point[i] > max[i]) return Double.POSITIVE_INFINITY;
            } else {
                double first = (min[i] - point[i]) / direction[i];
                double second = (max[i] - point[i]) / direction[i];
                near = Math.max(near, Math.min(first, second));
                far = Math.min(far, Math.max(first, second));
                if (near > far) return Double.POSITIVE_INFINITY;
            }
        }
        // Multiplies the entry fraction by the segment length, giving 0 when the point starts
        // inside. For point (0,0,0), target (10,0,0) and a box spanning x 2..4 with y and z -1..1,
        // near is 0.2, far is 0.4 and the result is 2.0.
        return near * Math.sqrt(direction[0] * direction[0]
                + direction[1] * direction[1] + direction[2] * direction[2]);
    }
}
