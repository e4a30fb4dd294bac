// Stand-in for Sable's Pose3d (not served here): only what the mod calls.
package dev.ryanhcode.sable.companion.math;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** A mutable pose; the vectors and quaternion it returns are its own state. */
public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    public Pose3d() {
    }

    public Pose3d(final Pose3dc other) {
        this.set(other);
    }

    public Pose3d set(final Pose3dc other) {
        this.position.set(other.position());
        this.orientation.set(other.orientation());
        this.rotationPoint.set(other.rotationPoint());
        return this;
    }

    @Override
    public Vector3d position() {
        return this.position;
    }

    @Override
    public Quaterniond orientation() {
        return this.orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return this.rotationPoint;
    }

    @Override
    public Vector3d transformPosition(final Vector3d position) {
        return this.orientation.transform(position.sub(this.rotationPoint)).add(this.position);
    }

    @Override
    public Vector3d transformPositionInverse(final Vector3d position) {
        return this.orientation.transformInverse(position.sub(this.position)).add(this.rotationPoint);
    }

    @Override
    public Matrix4d bakeIntoMatrix(final Matrix4d dest) {
        return dest.translation(this.position).rotate(this.orientation)
                .translate(-this.rotationPoint.x, -this.rotationPoint.y, -this.rotationPoint.z);
    }
}
