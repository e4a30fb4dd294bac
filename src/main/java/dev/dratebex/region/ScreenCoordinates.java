package dev.dratebex.region;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Keeps screen-local player input independent from arbitrary face orientation. */
public final class ScreenCoordinates {
    private ScreenCoordinates() {}

    public static Vector3d localEye(Matrix4dc frame, Vector3dc eye) {
        // Assuming the frame is affine lets JOML use the affine inverse; a frame with projective
        // terms would give a wrong local eye.
        return new Matrix4d(frame).assume(0).invert()
                .transformPosition(new Vector3d(eye));
    }

}
