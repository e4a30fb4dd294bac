package dev.dratebex.region;

/** Exponential follow toward the latest locked-target position; snaps after gaps or time going backwards. */
public final class RadarLockFollow {
    private double x, y, z, last = Double.NaN;

    public RadarContactMotion.Point sample(double targetX, double targetY, double targetZ, double time) {
        // Dividing by 20 turns ticks into seconds. Gaps over 0.25 s, or time going backwards,
        // cause a snap.
        double delta = (time - last) / 20;
        if (!Double.isFinite(last) || delta < 0 || delta > .25) { x = targetX; y = targetY; z = targetZ; }
        else if (delta > 0) {
            // expm1 keeps alpha accurate for small steps. With a 0.075 s time constant, 0.05 s
            // gives about 0.49.
            double alpha = -Math.expm1(-delta / .075);
            x += (targetX - x) * alpha; y += (targetY - y) * alpha; z += (targetZ - z) * alpha;
        }
        last = time;
        return new RadarContactMotion.Point(x, y, z);
    }
}
