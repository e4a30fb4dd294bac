/*
 * Tracks a 0–1 position that eases by smoothstep over 20 ticks toward 1 while gear is true and
 * toward 0 while it is false. The first call starts at the target. distance maps blocks to 0–0.75.
 */
package dev.dratebex.region;

/** Deterministic, frame-rate-independent retargetable position. */
public final class HatchSlide {
    private double start, from; private boolean target, initialized;
    public static double distance(double blocks) { return Math.clamp(blocks, 0, 1) * 0.75; }

    public double value(boolean gear, double tick) {
        if (!initialized) { initialized = true; target = gear; from = gear ? 1 : 0; start = tick; }
        double current = sample(tick);
        // current was sampled under the old target, so a reversal mid-slide continues from the
        // present position instead of jumping.
        if (gear != target) { from = current; target = gear; start = tick; }
        return sample(tick);
    }

    private double sample(double tick) {
        double p = Math.clamp((tick - start) / 20.0, 0, 1);
        return from + ((target ? 1 : 0) - from) * p * p * (3 - 2 * p);
    }
}
