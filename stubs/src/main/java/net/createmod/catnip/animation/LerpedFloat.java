// Stand-in for Catnip's LerpedFloat (not served here): only what the mod calls.
package net.createmod.catnip.animation;

/** A float that moves toward a target once per tick and interpolates between ticks. */
public class LerpedFloat {
    private float value;
    private float previousValue;
    private float chaseTarget;
    private float chaseSpeed;
    private Chaser chaser = Chaser.IDLE;

    public static LerpedFloat linear() {
        return new LerpedFloat();
    }

    public LerpedFloat startWithValue(double value) {
        this.value = (float) value;
        this.previousValue = (float) value;
        this.chaseTarget = (float) value;
        return this;
    }

    public LerpedFloat chase(double target, double speed, Chaser chaser) {
        this.chaseTarget = (float) target;
        this.chaseSpeed = (float) speed;
        this.chaser = chaser;
        return this;
    }

    public void tickChaser() {
        previousValue = value;
        value = (float) chaser.chase(value, chaseSpeed, chaseTarget);
    }

    public float getValue() {
        return value;
    }

    public float getValue(float partialTicks) {
        return previousValue + (value - previousValue) * partialTicks;
    }

    public float getChaseTarget() {
        return chaseTarget;
    }

    public boolean settled() {
        return Math.abs(value - chaseTarget) < 1e-3f && Math.abs(value - previousValue) < 1e-3f;
    }

    /** How the value approaches its target in one tick. */
    @FunctionalInterface
    public interface Chaser {
        Chaser IDLE = (current, speed, target) -> current;
        Chaser EXP = (current, speed, target) -> {
            double next = current + (target - current) * speed;
            return Math.abs(target - next) < 1e-3 ? target : next;
        };
        Chaser LINEAR = (current, speed, target) -> current + Math.clamp(target - current, -speed, speed);

        double chase(double current, double speed, double target);
    }
}
