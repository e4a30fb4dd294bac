/*
 * Replays timed on/off events in ascending order, smoothstep-blending from the enabled baseline
 * toward each target: 30 units to fade in, 10 to fade out.
 */
package dev.dratebex.region;

/** Bounded time-linked envelope used for HUD enter and exit transitions. */
public final class HudFade {
    public static double amount(boolean enabled, long[] times, boolean[] states, double time) {
        double a = enabled ? 1 : 0; for (int i = 0; i < times.length && times[i] <= time; i++) {
            // The next event's start cuts this blend short.
            double local = i + 1 < times.length ? Math.min(time, times[i + 1]) : time;
            double duration = states[i] ? 30 : 10, p = Math.clamp((local - times[i]) / duration, 0, 1), eased = p * p * (3 - 2 * p);
            a += ((states[i] ? 1 : 0) - a) * eased;
        } return a;
    }
}
