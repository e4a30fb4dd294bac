package dev.dratebex.client;

/** Exact numeric validation shared by pointer sliders and their text-entry controls. */
public final class SliderNumbers {
    private SliderNumbers() {
    }

    /**
     * Parse arbitrary text, clamp it to the advertised range, and snap it to the
     * slider increment. Malformed text and invalid ranges are rejected with an
     * IllegalArgumentException; out-of-range values are clamped.
     */
    public static double parse(String text, double minimum, double maximum, double increment) {
        final double value;
        try {
            value = Double.parseDouble(text);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(exception);
        }
        // The range is checked only after parsing, so bad text is reported first. NaN or infinite
        // input and empty or inverted ranges are rejected rather than clamped.
        if (!Double.isFinite(value) || !Double.isFinite(minimum) || !Double.isFinite(maximum)
                || minimum >= maximum || increment <= 0.0) {
            throw new IllegalArgumentException();
        }
        final double clamped = Math.clamp(value, minimum, maximum);
        // Snapping can round past a bound, so the result is clamped again. For example, 9.9 in [0,
        // 9.9] with increment 1 rounds to 10 and is clamped back to 9.9.
        final double snapped = Math.round(clamped / increment) * increment;
        return Math.clamp(snapped, minimum, maximum);
    }
}
