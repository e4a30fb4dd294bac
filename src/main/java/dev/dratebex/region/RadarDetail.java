/*
 * Maps a distance to a 0..1 fraction of range and a detail tier, and turns tick counts into two
 * ring rotations.
 */
package dev.dratebex.region;

public final class RadarDetail {
    public static double fraction(double distance, double range) {
        return Double.isFinite(distance) && Double.isFinite(range) && range > 0 ? Math.clamp(distance / range, 0, 1) : 1;
    }
    public static int tier(double fraction) {
        if (!Double.isFinite(fraction)) return 2;
        // A fraction up to 0.5 is tier 0, one below 0.8 is tier 1, and anything else is tier 2.
        return fraction <= .5 ? 0 : fraction < .8 ? 1 : 2;
    }
    public static String marker(int type) {return "vehicle";}
    /**
     * The outer ring makes one 360 turn per 900 ticks; the inner ring turns backward once per 720
     * ticks.
     */
    public static double outerAngle(double ticks) {return ticks % 900 / 20 * 8;}
    public static double innerAngle(double ticks) {return -(ticks % 720) / 20 * 10;}
}
