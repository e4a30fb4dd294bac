/*
 * Produces eight streaks per side whose phase advances faster with speed up to 160; speed below
 * 0.5 or non-finite input yields nothing.
 */
package dev.dratebex.region;

import java.util.List;

/** Deterministic speed streaks drifting outward on both sides of the HUD. */
public final class HudMotion {
    public static List<HudDesign.Line> flow(double time, double speed) {
        HudDesign h = new HudDesign();
        if (!Double.isFinite(time) || !Double.isFinite(speed) || speed < 0.5) return List.of();
        double intensity = Math.min(1, speed / 80), passes = .12 + Math.min(speed, 160) / 160 * 1.4;
        for (int side : new int[]{-1, 1}) for (int i = 0; i < 8; i++) {
            double p = (time * passes + i / 8.0) % 1, x = side * (12 + p * 23), y = -1 - i % 4 * 3.5, w = .3 + intensity * (.5 + p * 1.3);
            // Alpha follows sin(πp), so a streak fades in and out along its travel.
            h.line(x, y, x + side * w, y - .25 * w, HudDesign.ICE, (int)((25 + intensity * 80) * Math.sin(Math.PI * p)), .55 + intensity * .25);
        }
        return h.lines;
    }
}
