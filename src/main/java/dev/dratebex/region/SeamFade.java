/*
 * amount starts at target when enabled, or at 1 otherwise, and walks the timed edges. A turning-on
 * edge waits 30 ticks, then eases toward target over 10; a turning-off edge eases toward 1 at
 * once.
 */
package dev.dratebex.region;

/** Fades one horizontal partition-row seam without disturbing other rows. */
public final class SeamFade {
    public static double amount(boolean enabled, long[] times, boolean[] active,
                                double tick, double target) {
        double value = enabled ? target : 1;
        for (int edge = 0; edge < times.length && times[edge] <= tick; ++edge) {
            double end = edge + 1 < times.length ? Math.min(tick, times[edge + 1]) : tick;
            double hold = active[edge] ? 30 : 0;
            // For an edge at 0 turning on, at tick 35 progress is 0.5, eased to 0.5, so the value
            // moves halfway to target.
            double progress = (end - times[edge] - hold) / 10;
            progress = Math.clamp(progress, 0, 1);
            progress = progress * progress * (3 - 2 * progress);
            double from = active[edge] ? target : 1;
            value += (from - value) * progress;
        }
        return value;
    }
}
