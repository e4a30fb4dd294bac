package dev.dratebex.region;

/** Samples one redstone pulse per low-to-high transition while the recorder is armed. */
public final class PulseLatch {
    private boolean armed;
    private boolean previous;
    private int pulses;

    /** Inspects one observer tick without consuming the accumulated pulse count. */
    public void sample(int power) {
        boolean high = power > 0;
        // Counts only while armed, on a rise from zero to positive power.
        if (armed && !previous && high) pulses++;
        // The previous level updates even while disarmed, so a signal already high at arm time
        // does not count as a pulse.
        previous = high;
    }

    /** Starts counting rising edges; the last sampled power is kept. */
    public void arm() {
        armed = true;
    }

    /** Stops recording and discards the partially counted key. */
    public void stop() {
        armed = false;
        // Stopping clears the count but leaves the previous level in place.
        pulses = 0;
    }

    /** Returns the counted pulses and resets the count. */
    public int drain() {
        int value = pulses;
        pulses = 0;
        return value;
    }
}
