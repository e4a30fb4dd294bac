/*
 * Moves a rotation toward raw samples by slerp with a 60 ms time constant, counting 20 ticks per
 * second. It snaps to the sample on the first call, a backward tick, a gap over 0.25 s or an owner
 * change. It returns a copy.
 */
package dev.dratebex.region;

import java.util.Objects;

import org.joml.Quaterniond;

/** Elapsed-time smoothing of a rotation, independent of frame rate and tick cadence. */
public final class GazeFollow {
    private final Quaterniond rendered = new Quaterniond();
    private double lastTick = Double.NaN;
    private Object owner;

    public Quaterniond sample(Quaterniond raw, double tick, Object nextOwner) {
        double dt = (tick - lastTick) / 20.0;
        if (!Double.isFinite(lastTick) || tick < lastTick || dt > 0.25 || !Objects.equals(owner, nextOwner)) {
            rendered.set(raw);
        } else if (dt > 0) {
            // One tick apart, dt = 0.05 s and blend = 1 − e^(−0.833) ≈ 0.57.
            double blend = -Math.expm1(-dt / 0.06); // 60 ms time constant
            rendered.slerp(raw, blend).normalize();
        }
        lastTick = tick; owner = nextOwner;
        return new Quaterniond(rendered);
    }
}
