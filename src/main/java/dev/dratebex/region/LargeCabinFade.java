/*
 * enabled marks cabins whose sets exceed 4096 cells, and amount eases a 0–1 value through timed
 * on/off edges.
 */
package dev.dratebex.region;

/** Fades large cabins based on which captured surfaces are actually active. */
public final class LargeCabinFade {
    public static boolean enabled(Enclosure.Result cabin) {
        return cabin != null && (cabin.interior().size() > 4096 || cabin.walls().size() > 4096);
    }

    /**
     * Starts at 1 or 0 and, for each edge reached by time, smoothsteps toward that edge's state
     * over 30 units, cut short by the next edge. For an edge at 100 turning on, at time 115
     * progress is 0.5 and the value moves from 0 to 0.5.
     */
    public static double amount(boolean enabled, long[] times, boolean[] active, double time) {
        double value = enabled ? 1.0 : 0.0;
        for (int edge = 0; edge < times.length && edge < active.length && times[edge] <= time; edge++) {
            double end = edge + 1 < times.length ? Math.min(time, times[edge + 1]) : time;
            double progress = Math.clamp((end - times[edge]) / 30.0, 0.0, 1.0);
            double smooth = progress * progress * (3.0 - 2.0 * progress);
            value += ((active[edge] ? 1.0 : 0.0) - value) * smooth;
        }
        return value;
    }
}
