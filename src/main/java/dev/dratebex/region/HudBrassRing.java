package dev.dratebex.region;

/** Places points on a ring of the unit sphere, shifted sideways by a bank offset. */
public final class HudBrassRing {
    private HudBrassRing() {}

    public record Point(double x, double y, double z) {}

    /**
     * Bank must lie within [-1, 1], otherwise the square root is NaN.
     */
    public static Point point(double altitude, double azimuth, double bank) {
        double a = Math.toRadians(altitude), z = Math.toRadians(azimuth);
        // r² + bank² = 1 keeps the result on the unit sphere, so asin of y stays defined.
        double r = Math.sqrt(1.0 - bank * bank);
        return new Point(r * Math.sin(a) * Math.cos(z) + bank * Math.cos(a),
                r * Math.sin(z), -r * Math.cos(a) * Math.cos(z) + bank * Math.sin(a));
    }
}
