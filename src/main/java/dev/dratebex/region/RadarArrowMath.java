package dev.dratebex.region;

/** Smoothed direction state for the radar arrow. */
public final class RadarArrowMath {
    private double angle = Double.NaN;
    private double time;

    /** Points below are shifted further along the second screen axis; a zero vector points straight up. */
    public static double bearing(double dx, double dz, double dy) {
        // Below-target points get 0.35 of the drop subtracted from dz. Points above are left
        // unchanged.
        double visualDz = dy < 0 ? dz - Math.abs(dy) * 0.35 : dz;
        return Math.hypot(dx, visualDz) < 1.0E-10 ? -Math.PI / 2 : Math.atan2(visualDz, dx);
    }

    /** Shortest-path angular approach, with the elapsed time capped at 20. */
    public static double smooth(double from, double to, double seconds) {
        // The rate is 1.5 per second. Example: 1 second closes about 78% of the gap.
        double alpha = 1 - Math.exp(-Math.clamp(seconds, 0, 20) * 1.5);
        // atan2 of sin and cos wraps the difference into -pi..pi, so the turn takes the short way.
        return from + Math.atan2(Math.sin(to - from), Math.cos(to - from)) * alpha;
    }

    /** Snaps to the target on the first call or when time goes backwards. */
    public double update(double dx, double dz, double dy, double time) {
        double target = bearing(dx, dz, dy);
        // A NaN angle or time going backwards causes a snap to the target. Equal times give alpha
        // 0.
        if (Double.isFinite(angle) && !(time < this.time)) angle = smooth(angle, target, time - this.time);
        else angle = target;
        this.time = time;
        return angle;
    }
}
