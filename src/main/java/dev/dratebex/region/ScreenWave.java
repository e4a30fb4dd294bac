/*
 * Computes a per-row 0–1 value that eases through timed on/off edges. Each edge reaches a row
 * after a delay of up to SPREAD ticks and then eases over FADE ticks. The shorter amount overloads
 * fill in defaults and end in the full version, and delay chooses each edge's row offset.
 */
package dev.dratebex.region;

/** Shared screen suction-wave timing used by partitions and projections. */
public final class ScreenWave {
    public static final int SPREAD = 24;
    public static final int FADE = 6;
    /**
     * Equals SPREAD plus FADE, so a row with delay 1 finishes 30 ticks after its edge.
     */
    public static final int DURATION = 30;

    public static double amount(boolean enabled, long[] times, boolean[] active,
            double tick, double row) {
        // Passes row as the wave value and -1 as the center, which no non-negative edge index
        // equals.
        return amount(enabled, times, active, tick, row, row, -1);
    }

    public static double delay(boolean enabled, double row, double wave, int y, int center) {
        // Turning on uses row and turning off uses 1 - row, so the two directions sweep the rows
        // in opposite order; the center index uses wave instead.
        return y == center ? wave : enabled ? row : 1 - row;
    }

    public static double delay(boolean enabled, double row, double wave, int y, int center,
            double[] delays) {
        // A finite entry in delays at that index overrides the computed delay.
        return y < delays.length && Double.isFinite(delays[y])
                ? delays[y] : delay(enabled, row, wave, y, center);
    }

    public static double amount(boolean enabled, long[] times, boolean[] active,
            double tick, double row, double wave, int center) {
        return amount(enabled, times, active, tick, row, wave, center, new double[0]);
    }

    public static double amount(boolean enabled, long[] times, boolean[] active,
            double tick, double row, double wave, int center, double[] delays) {
        double value = enabled ? 1 : 0;
        for (int edge = 0; edge < times.length && times[edge] <= tick; ++edge) {
            double end = edge + 1 < times.length ? Math.min(tick, times[edge + 1]) : tick;
            // For an edge at tick 100 turning on at row 0.5, easing starts at tick 112. At tick
            // 115 progress is 0.5, so the value moves halfway to 1.
            double progress = (end - times[edge] - delay(active[edge], row, wave,
                    edge, center, delays) * SPREAD) / FADE;
            progress = Math.clamp(progress, 0, 1);
            double eased = progress * progress * (3 - 2 * progress);
            value += ((active[edge] ? 1 : 0) - value) * eased;
        }
        return value;
    }
}
