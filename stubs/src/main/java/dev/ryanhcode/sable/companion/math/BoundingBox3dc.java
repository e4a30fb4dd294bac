// Stand-in for Sable's BoundingBox3dc (not served here): only what the mod calls.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();
}
