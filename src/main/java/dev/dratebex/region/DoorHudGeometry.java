package dev.dratebex.region;

/** Places and fades the HUD frames that sit on cockpit doors and hatches. */
public final class DoorHudGeometry {
    private DoorHudGeometry() {}

    /** One tick of the fade: a quarter of the way toward 1 while closed, toward 0 while open. */
    public static double fade(double current, boolean open) {
        // For example, starting from 0 while closed it goes to 0.25, then 0.4375. It nears 1
        // without reaching it.
        return current + ((open ? 0 : 1) - current) * 0.25;
    }

    /**
     * The corner (u, v) of a frame on the face plane, like {@link PartitionSurface#point}, with
     * side faces stretched to the given height (2 for a door, 1 for a hatch).
     */
    public static double[] point(int face, double u, double v, double plane, double height) {
        double[] point = PartitionSurface.point(face, u, v, plane);
        // Faces 0 and 1 keep their height; only the y coordinate is scaled.
        if (face > 1) point[1] *= height;
        return point;
    }
}
