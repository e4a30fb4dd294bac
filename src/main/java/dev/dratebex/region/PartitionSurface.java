package dev.dratebex.region;

/** Defines each screen-face's nearly planar whole-surface mapping. */
public final class PartitionSurface {
    private PartitionSurface() {}

    /** Converts one screen-face's local plane into world space. */
    public static double[] point(int face, double x, double y, double depth) {
        // Faces 0 and 1 lie on the y axis, 2 and 3 on z, 4 and 5 on x; mirrored pairs flip the
        // in-plane axis so the texture reads the right way round.
        return switch (face) {
            case 0 -> new double[] {x, depth, 1 - y};
            case 1 -> new double[] {x, depth, y};
            case 2 -> new double[] {1 - x, 1 - y, depth};
            case 3 -> new double[] {x, 1 - y, depth};
            case 4 -> new double[] {depth, 1 - y, x};
            case 5 -> new double[] {depth, 1 - y, 1 - x};
            default -> throw new IllegalArgumentException("Unknown screen face");
        };
    }

    /** Returns whether a camera is in the same half-space as a face's sampled texture. */
    public static boolean frontFacing(int face, double x, double y, double z, double planeDepth) {
        // Any non-finite input counts as not front-facing instead of throwing.
        if (!Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(z) || !Double.isFinite(planeDepth)) return false;
        double coordinate = switch (face) {
            case 0, 1 -> y;
            case 2, 3 -> z;
            case 4, 5 -> x;
            default -> throw new IllegalArgumentException("Unknown screen face");
        };
        // Odd faces are seen from the positive side of their plane, even faces from the negative side.
        return (face % 2 == 1 ? coordinate - planeDepth : planeDepth - coordinate) > 1.0e-7;
    }

    /** Returns the smallest squared distance from a point to an axis-aligned volume. */
    public static double distanceSquared(double px, double py, double pz,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // A non-finite point reports infinite distance, so it never counts as near a volume.
        if (!Double.isFinite(px) || !Double.isFinite(py) || !Double.isFinite(pz)) {
            return Double.POSITIVE_INFINITY;
        }
        // Each axis contributes zero while the point is inside that slab; a point inside the box
        // gives 0.
        double dx = Math.max(Math.max(minX - px, 0.0), px - maxX);
        double dy = Math.max(Math.max(minY - py, 0.0), py - maxY);
        double dz = Math.max(Math.max(minZ - pz, 0.0), pz - maxZ);
        return dx * dx + dy * dy + dz * dz;
    }
}
