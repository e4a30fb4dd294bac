package dev.dratebex.region;

import java.util.function.Function;

import org.joml.Vector3d;

/** Brings a viewer's eye into a cabin body's local coordinates. */
public final class CabinViewCoordinates {
    private CabinViewCoordinates() {}

    /**
     * An eye inside the body's own plot already stands in its local coordinates; a plain world eye
     * goes through the body's inverse pose.
     */
    public static Vector3d localEye(double x, double y, double z, boolean inPlot,
                                    Function<Vector3d, Vector3d> inversePose) {
        Vector3d eye = new Vector3d(x, y, z);
        // The inverse pose is applied only to eyes outside the plot; inside, the coordinates are
        // used as given.
        return inPlot ? eye : inversePose.apply(eye);
    }
}
