package dev.dratebex.region;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Projects a ring vertex from the gyroscope onto a sphere around the given center. */
public final class GazeRingProjection {
    private GazeRingProjection() {}

    public static Vector3d vertex(Vector3d center, Vector3d gyro, Quaterniond rotation, double radius,
                                        double theta, double phi) {
        double t = Math.toRadians(theta), p = Math.toRadians(phi);
        // theta is yaw and phi is pitch, with forward along −Z before rotation.
        var direction = rotation.transform(new Vector3d(Math.sin(t) * Math.cos(p), Math.sin(p), -Math.cos(t) * Math.cos(p)));
        var origin = new Vector3d(center).sub(gyro);
        // The ray from gyro meets the sphere of that radius around center. The direction is unit
        // length, so this is the reduced discriminant.
        double b = direction.dot(origin), disc = b * b + radius * radius - origin.lengthSquared();
        if (disc < 0) return null; // the ray misses the sphere
        // The nearer hit is preferred. If it lies behind gyro, the far hit is used instead.
        double root = Math.sqrt(disc), distance = b - root;
        if (distance <= 0) distance = b + root;
        return distance > 0 ? direction.mul(distance).add(gyro) : null;
    }
}
