/*
 * Estimates the air space behind a set of panel faces, where each face is a block plus a unit
 * outward normal. detect places a center point a fixed depth beyond the faces along their normals.
 * It then nudges that center for up to 16 rounds toward lying at least 0.75 blocks past every
 * face. Next it fills a box of cells around the center, clipped by the face planes and minus the
 * panel blocks, as seed air. The walls, seeds, their bounds and the center are returned in an
 * Enclosure.Result.
 */
package dev.dratebex.region;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Reconstructs the interior air space from a thin face-mounted panel set. */
public final class OpenCabin {
    /** Panel face and the outward direction used to locate the hidden seed air block. */
    public record Face(Enclosure.Cell block, int nx, int ny, int nz) {
        /**
         * Gives the point on the block's face in the normal's direction: block x 10 with nx 1
         * gives 11.0, and with nx 0 the block center 10.5.
         */
        double coordinate(int axis) {
            return switch (axis) {
                case 0 -> block.x() + 0.5 + nx * 0.5;
                case 1 -> block.y() + 0.5 + ny * 0.5;
                default -> block.z() + 0.5 + nz * 0.5;
            };
        }

        int normal(int axis) {
            return axis == 0 ? nx : axis == 1 ? ny : nz;
        }
    }

    public static Enclosure.Result detect(List<Face> faces) {
        if (faces.isEmpty()) throw new IllegalArgumentException("没有贴片屏幕");
        Enclosure.Cell first = faces.get(0).block();
        // Coordinates are taken relative to the first block and restored once the center is final,
        // which keeps the arithmetic near zero.
        double[] origin = {first.x(), first.y(), first.z()};
        double[] center = new double[3];
        double span = 0;
        for (int axis = 0; axis < 3; ++axis) {
            double minimum = Double.POSITIVE_INFINITY;
            double maximum = Double.NEGATIVE_INFINITY;
            for (Face face : faces) {
                double position = face.coordinate(axis) - origin[axis];
                minimum = Math.min(minimum, position);
                maximum = Math.max(maximum, position);
            }
            // span ends as the largest extent of face points over the three axes.
            span = Math.max(span, maximum - minimum);
        }
        // Example: a span of 10 gives a depth of 4.0; small sets keep a depth of at least 2.
        double depth = Math.max(2, 1.5 + span * 0.25);
        for (int axis = 0; axis < 3; ++axis) {
            double total = 0;
            double weight = 0;
            for (Face face : faces) {
                // On each axis, faces whose normal lies along that axis weigh 0.025 against 1 for
                // the rest. The center there therefore follows mostly the faces that are parallel
                // to that axis.
                double axisWeight = face.normal(axis) == 0 ? 1.0 : 0.025;
                double projected = face.coordinate(axis) - origin[axis] + face.normal(axis) * depth;
                total += axisWeight * projected;
                weight += axisWeight;
            }
            center[axis] = total / weight;
        }
        for (int iteration = 0; iteration < 16; ++iteration) {
            double[] correction = new double[3];
            int violations = 0;
            for (Face face : faces) {
                double separation = 0;
                for (int axis = 0; axis < 3; ++axis) {
                    // separation is the center's signed distance past the face point along the
                    // face's normal. Below 0.75, the center is pushed out along that normal, and
                    // the pushes are averaged over the offending faces.
                    separation += (center[axis] - (face.coordinate(axis) - origin[axis])) * face.normal(axis);
                }
                if (separation < 0.75) {
                    ++violations;
                    for (int axis = 0; axis < 3; ++axis) {
                        correction[axis] += (0.75 - separation) * face.normal(axis);
                    }
                }
            }
            if (violations == 0) break;
            for (int axis = 0; axis < 3; ++axis) center[axis] += correction[axis] / violations;
        }
        for (int axis = 0; axis < 3; ++axis) center[axis] += origin[axis];

        Set<Enclosure.Cell> walls = new HashSet<>();
        Set<Enclosure.Cell> seedAirSet = new HashSet<>();
        for (Face face : faces) walls.add(face.block());
        // The radius is at least 3, or half the span plus 2 rounded up. Long arithmetic and the
        // clamps keep the bounds within int range.
        long searchRadius = (long) Math.max(3.0, Math.ceil(span * 0.5 + 2));
        int centerX = (int) Math.floor(center[0]);
        int centerY = (int) Math.floor(center[1]);
        int centerZ = (int) Math.floor(center[2]);
        long[] lower = {
                Math.max(Integer.MIN_VALUE, centerX - searchRadius),
                Math.max(Integer.MIN_VALUE, centerY - searchRadius),
                Math.max(Integer.MIN_VALUE, centerZ - searchRadius)
        };
        long[] upper = {
                Math.min(Integer.MAX_VALUE, centerX + searchRadius),
                Math.min(Integer.MAX_VALUE, centerY + searchRadius),
                Math.min(Integer.MAX_VALUE, centerZ + searchRadius)
        };
        for (Face face : faces) {
            for (int axis = 0; axis < 3; ++axis) {
                int normal = face.normal(axis);
                if (normal > 0) {
                    // A face bounds the box on its normal side. Block 10 with nx 1 gives
                    // ceil(10.49) = 11, and with nx -1 gives floor(9.51) = 9; each is the first
                    // cell beyond the panel.
                    lower[axis] = Math.max(lower[axis], (long) Math.ceil(face.coordinate(axis) - 0.51));
                } else if (normal < 0) {
                    upper[axis] = Math.min(upper[axis], (long) Math.floor(face.coordinate(axis) - 0.49));
                }
            }
        }
        for (long x = lower[0]; x <= upper[0]; ++x) {
            for (long y = lower[1]; y <= upper[1]; ++y) {
                for (long z = lower[2]; z <= upper[2]; ++z) {
                    Enclosure.Cell candidate = new Enclosure.Cell((int) x, (int) y, (int) z);
                    if (!walls.contains(candidate)) seedAirSet.add(candidate);
                }
            }
        }
        // When the clipped box is empty, each face instead contributes the first non-wall cell
        // reached by stepping from its block along its normal.
        if (seedAirSet.isEmpty()) {
            for (Face face : faces) {
                Enclosure.Cell air = face.block();
                Enclosure.Cell next = new Enclosure.Cell(air.x() + face.nx(), air.y() + face.ny(), air.z() + face.nz());
                while (walls.contains(next)) next = new Enclosure.Cell(next.x() + face.nx(), next.y() + face.ny(), next.z() + face.nz());
                seedAirSet.add(next);
            }
        }

        // The bounds start at the center cell and grow to cover every wall and seed cell.
        int minX = centerX, minY = centerY, minZ = centerZ;
        int maxX = centerX, maxY = centerY, maxZ = centerZ;
        for (Enclosure.Cell wall : walls) {
            minX = Math.min(minX, wall.x()); minY = Math.min(minY, wall.y()); minZ = Math.min(minZ, wall.z());
            maxX = Math.max(maxX, wall.x()); maxY = Math.max(maxY, wall.y()); maxZ = Math.max(maxZ, wall.z());
        }
        for (Enclosure.Cell air : seedAirSet) {
            minX = Math.min(minX, air.x()); minY = Math.min(minY, air.y()); minZ = Math.min(minZ, air.z());
            maxX = Math.max(maxX, air.x()); maxY = Math.max(maxY, air.y()); maxZ = Math.max(maxZ, air.z());
        }
        return new Enclosure.Result(Set.copyOf(walls), Set.copyOf(seedAirSet),
                new Enclosure.Cell(minX, minY, minZ), new Enclosure.Cell(maxX, maxY, maxZ),
                true, center[0], center[1], center[2]);
    }
}
