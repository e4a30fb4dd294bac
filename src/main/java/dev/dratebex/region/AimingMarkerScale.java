/*
 * The radius is the larger of minimum and distance × factor, then scaled up by 0.6 for each
 * doubling of distance past 64 blocks, up to 2.5 times.
 */
package dev.dratebex.region;

/** Smooth, capped size compensation for markers at long distances. */
public final class AimingMarkerScale {
    private AimingMarkerScale() {}

    public static double radius(double distance, double minimum, double linearAimingFactor) {
        double blocks = Double.isFinite(distance) ? Math.max(0.0, distance) : 0.0;
        // At 192 blocks: log2(1 + 128/64) ≈ 1.585 octaves, so compensation ≈ 1.95. Negative or
        // non-finite distances count as 0 and get no scaling.
        double octaves = Math.log1p(Math.max(0.0, blocks - 64.0) / 64.0) / Math.log(2.0);
        double compensation = 1.0 + Math.min(1.5, 0.6 * octaves);
        return Math.max(minimum, blocks * linearAimingFactor) * compensation;
    }
}
