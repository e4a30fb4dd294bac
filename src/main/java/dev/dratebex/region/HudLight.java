/*
 * Adjusts packed colors and alpha for HUD drawing; the color methods ignore the top byte and
 * return plain 24-bit RGB.
 */
package dev.dratebex.region;

/** HUD color brightness, saturation, alpha and coverage helpers. */
public final class HudLight {
    /**
     * Percent, clamped to 0–300, becomes a multiplier: 50 gives about 0.73 via a 0.45 power and
     * 200 gives 1.65, capped so the brightest channel stays at most 255.
     */
    public static int color(int argb, int percent) {
        double q = Math.clamp(percent, 0, 300) / 100.0; int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255, m = Math.max(r, Math.max(g, b));
        if (m == 0 || q == 0) return 0; double s = q <= 1 ? Math.pow(q, 0.45) : 1 + (q - 1) * 0.65; s = Math.min(s, 255.0 / m);
        return channel(r, s) << 16 | channel(g, s) << 8 | channel(b, s);
    }

    /**
     * Scales each channel's distance below the max by percent/100 (0 gives grey at the max),
     * limited so the lowest channel never goes negative.
     */
    public static int saturate(int argb, int percent) {
        int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255, max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        if (max == min) return argb & 0xFFFFFF;
        double s = Math.min(Math.clamp(percent, 0, 150) / 100.0, max / (double)(max - min));
        return channel(max + (r - max) * s, 1) << 16 | channel(max + (g - max) * s, 1) << 8 | channel(max + (b - max) * s, 1);
    }

    private static int channel(double value, double scale) { return Math.clamp(Math.round(value * scale), 0, 255); }
    public static int alpha(int a, int brightness) { return brightness <= 0 ? 0 : Math.clamp(a, 0, 255); }

    /** Scales art alpha by t while lifting it toward full coverage as t approaches 1. */
    public static int coverage(int artAlpha, float distanceT) {
        // At t = 1 any nonzero alpha becomes 255; at t = 0.5, alpha 255 becomes 128.
        double t = Math.clamp(distanceT, 0, 1); int alpha = Math.clamp(artAlpha, 0, 255);
        if (alpha == 0 || t == 0) return 0; double limit = 255.0 * t;
        return (int) Math.round(limit * Math.pow(alpha / 255.0, 1 - t));
    }
}
