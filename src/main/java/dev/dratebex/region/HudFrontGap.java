/*
 * True when a direction lies within 24 degrees of forward, by cosine test; forward must be unit
 * length, and near-zero directions count as outside.
 */
package dev.dratebex.region;

/** Front-view cone of 24 degrees around the forward direction. */
public final class HudFrontGap {
    private static final double COS = Math.cos(Math.toRadians(24));
    public static boolean inside(double x, double y, double z, double forwardX, double forwardY, double forwardZ) {
        double length = Math.sqrt(x * x + y * y + z * z);
        return length > 1e-12 && (x * forwardX + y * forwardY + z * forwardZ) / length > COS;
    }
}
