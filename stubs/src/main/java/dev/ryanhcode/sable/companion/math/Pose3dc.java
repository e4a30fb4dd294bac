// Stand-in for Sable's Pose3dc (not served here): only what the mod calls.
package dev.ryanhcode.sable.companion.math;

import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Read-only view of a pose: plot-local space to world space is position + orientation * (local - rotationPoint). */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    /** Maps a plot-local position to world space, in place. */
    Vector3d transformPosition(Vector3d position);

    /** Maps a world position to plot-local space, in place. */
    Vector3d transformPositionInverse(Vector3d position);

    /** Writes the local-to-world matrix into dest and returns it. */
    Matrix4d bakeIntoMatrix(Matrix4d dest);
}
