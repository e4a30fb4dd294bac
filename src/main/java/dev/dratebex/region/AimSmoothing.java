package dev.dratebex.region;

/** Frame-rate independent smoothing factor for aim updates. */
public final class AimSmoothing {
    public static double factor(double deltaSeconds) {
        // The step is capped at 0.1 s with a 45 ms time constant. At 16 ms that gives about 0.30,
        // and it is 0 when the delta is zero or negative.
        return 1.0 - Math.exp(-Math.clamp(deltaSeconds, 0.0, 0.1) / 0.045);
    }
}
