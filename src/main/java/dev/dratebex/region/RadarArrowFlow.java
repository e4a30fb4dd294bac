package dev.dratebex.region;

/** Looping phase and fade for the radar arrow animation. */
public final class RadarArrowFlow {
    private static final double PERIOD = 18;

    /** Returns a 0..1 phase which repeats every 18 ticks. */
    public static double phase(double ticks) {
        double scaled = ticks / PERIOD;
        // Floor-based, so negative ticks still give a phase in 0..1. Example: -4.5 gives 0.75.
        return scaled - Math.floor(scaled);
    }

    /** Zero at loop boundaries, one midway. */
    public static double opacity(double phase) {
        // sin squared starts and ends at zero, so the arrow fades in and out across each loop.
        double eased = Math.sin(Math.PI * phase);
        return eased * eased;
    }
}
