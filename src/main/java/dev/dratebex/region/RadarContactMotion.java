/*
 * Moves linearly from the last shown point to the newest position over 4 time units. update
 * restarts from the currently sampled point, so the contact never jumps.
 */
package dev.dratebex.region;

/** Interpolates a radar contact between position updates. */
public final class RadarContactMotion {
    public record Point(double x, double y, double z) {}
    private Point from, to;
    private double start;

    public RadarContactMotion(double x, double y, double z, double time) {
        from = to = new Point(x, y, z);
        start = time;
    }

    public Point sample(double time) {
        // Example: 2 units after start gives alpha 0.5, the midpoint; past 4 units it holds at the
        // target.
        double alpha = Math.clamp((time - start) / 4, 0, 1);
        return new Point(from.x + (to.x - from.x) * alpha, from.y + (to.y - from.y) * alpha,
                from.z + (to.z - from.z) * alpha);
    }

    public void update(double x, double y, double z, double time) {
        from = sample(time);
        to = new Point(x, y, z);
        start = time;
    }
}
