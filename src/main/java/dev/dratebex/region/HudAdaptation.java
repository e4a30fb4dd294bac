package dev.dratebex.region;

/** Adapts HUD opacity and brightness to the light around the viewer. */
public final class HudAdaptation {
    private HudAdaptation() {}

    /** Percent to a 0..1 opacity. */
    public static float opacity(int percent) {
        // For example, 40 gives 0.4, and 150 is clamped to 1.
        return Math.clamp(percent, 0, 100) / 100F;
    }

    /** A brightness percent scaled by the light gain. */
    public static int brightness(int brightness, double gain) {
        // For example, 80 with gain 0.5 gives 40.
        return (int) Math.round(brightness * gain);
    }

    /**
     * The brighter of sky light (less the sky darkening) and block light, from 0.25 in darkness to
     * 1 in full light.
     */
    public static double lightFactor(int sky, int block, int skyDarken) {
        int light = Math.clamp(Math.max(sky - skyDarken, block), 0, 15);
        // For example, light 7 gives 0.25 + 0.75 * 7 / 15 = 0.6.
        return 0.25 + 0.75 * light / 15.0;
    }

    /** Daylight by the time of day: 1 at noon, 0.25 at midnight. */
    public static double dayFactor(long dayTime) {
        // floorMod wraps negative times into 0 to 23999. Time 0 gives 0.625.
        double angle = Math.floorMod(dayTime, 24000L) / 24000.0 * Math.PI * 2;
        // Day time 6000 is noon and 18000 midnight.
        return 0.625 + 0.375 * Math.sin(angle);
    }

    /** Eases toward the target, two thirds of the way each second. */
    public static double smooth(double current, double target, double seconds) {
        // For example, moving from 0 toward 3 over one second gives 2. A negative time leaves
        // current as it is.
        return target + (current - target) * Math.pow(1 / 3.0, Math.max(0, seconds));
    }
}
