/*
 * Gives a lighting factor that eases by smoothstep over 16 ticks toward 1 when powered or 0.5 when
 * not. A change of target restarts the fade from the current value. All state sits in one
 * immutable record, so factor reads a consistent snapshot while target replaces it under the lock.
 */
package dev.dratebex.region;

/** Fixed-duration, endpoint-retargetable smoothstep transition for cabin lighting. */
public final class CabinLightFade {
    public static final int DURATION = 16;
    private record State(double from, double to, long start) {}
    private volatile State state;
    public CabinLightFade(boolean powered, long tick) { double f = powered ? 1 : 0.5; state = new State(f, f, tick); }
    public double factor(long tick) {
        // At tick − start = 8, t = 0.5 and the smoothstep is 0.5, so a fade from 1 to 0.5 gives
        // 0.75.
        var s = state; double t = Math.clamp((tick - s.start) / (double) DURATION, 0, 1);
        return s.from + (s.to - s.from) * t * t * (3 - 2 * t);
    }
    public synchronized void target(boolean powered, long now) {
        // Repeating the current target returns early, so per-tick calls do not restart the fade.
        double target = powered ? 1 : 0.5; if (state.to == target) return;
        state = new State(factor(now), target, now);
    }
    public boolean finished(long tick) { var s = state; return s.from == s.to || tick >= s.start + DURATION; }
}
