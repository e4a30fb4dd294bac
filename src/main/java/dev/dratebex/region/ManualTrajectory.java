package dev.dratebex.region;

/** Cartesian ballistic point along a direction after the given time. */
public final class ManualTrajectory {
    public record Point(double x, double y, double z) {}
    public static Point point(double x,double y,double z,double velocity,double gravity,double time){
        // Each component scales the direction by velocity times time, and y also loses half of
        // gravity times time squared. The start point is the origin, not x, y, z.
        return new Point(x*velocity*time,y*velocity*time-.5*gravity*time*time,z*velocity*time);
    }
}
