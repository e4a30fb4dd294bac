/*
 * Finds the open space in front of a set of block faces and picks a viewing point for it. detect
 * measures how far the faces spread, taking positions relative to the first face's block. It
 * places an eye in front of the faces and nudges it for up to 16 passes toward a clearance of 0.75
 * from each face plane. It then collects every cell that is not a face block, lies in a cube
 * around the eye, and sits on the front side of every face. The face blocks, those cells, their
 * combined bounds and the eye position are returned as one Enclosure.Result.
 */
package dev.dratebex.region;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Builds the occlusion inventory for one represented screen's blocks or faces. */
public final class OpenCabin {
    /**
     * The normal's components are ints, and the clearance and clipping steps below treat each
     * nonzero component as a push of that sign along its axis.
     */
    public record Face(Enclosure.Cell block, int nx, int ny, int nz) {
        /**
         * Gives the face centre on one axis: the block centre on an axis the normal doesn't use,
         * otherwise the side of the block the normal points to. Block x=4 gives 5.0 for nx=1, 4.0
         * for nx=-1 and 4.5 for nx=0.
         */
        double coordinate(int axis) {
            return axis == 0 ? block.x() + .5 + nx * .5 : axis == 1 ? block.y() + .5 + ny * .5 : block.z() + .5 + nz * .5;
        }

        int normal(int axis) {
            return axis == 0 ? nx : axis == 1 ? ny : nz;
        }
    }

    /** The blocks owning the faces are never counted as viewing space. */
    public static Enclosure.Result detect(List<Face> panels) {
        if (panels.isEmpty()) throw new IllegalArgumentException("没有贴片屏幕");
        // Coordinates stay relative to the first face's block cell until the eye is shifted back
        // to world space after the clearance passes.
        Enclosure.Cell seed = panels.get(0).block();
        double[] centroid = {seed.x(), seed.y(), seed.z()};
        double span = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            double low = Double.POSITIVE_INFINITY, high = Double.NEGATIVE_INFINITY;
            for (Face f : panels) {
                low = Math.min(low, f.coordinate(axis) - centroid[axis]);
                high = Math.max(high, f.coordinate(axis) - centroid[axis]);
            }
            span = Math.max(span, high - low);
        }
        // span is the largest extent of the face centres on any axis. Span 10 gives depth 4.0, and
        // any span up to 2 gives the floor of 2.0.
        double depth = Math.max(2.0, 1.5 + span * 0.25);

        // Start from a weighted point in front of the faces, then push it until it clears each face by 0.75.
        double[] eye = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            double sum = 0.0, weight = 0.0;
            for (Face f : panels) {
                // Along an axis, the eye mostly follows the centres of faces that don't point
                // along it, while faces that do point along it, and carry the depth offset, count
                // 0.025 each.
                double w = f.normal(axis) == 0 ? 1.0 : .025;
                sum += w * (f.coordinate(axis) - centroid[axis] + f.normal(axis) * depth);
                weight += w;
            }
            eye[axis] = sum / weight;
        }
        // Each pass averages the shortfalls of the faces nearer than 0.75 along their normals and
        // moves the eye by that average. The loop ends early once no face is short, or else after
        // 16 passes.
        for (int pass = 0; pass < 16; pass++) {
            double[] adjustment = new double[3];
            int violated = 0;
            for (Face f : panels) {
                double projected = 0.0;
                for (int axis = 0; axis < 3; axis++) {
                    // This is the dot product of the eye's offset from the face centre with the
                    // normal, so a positive value means the eye is in front.
                    projected += (eye[axis] - (f.coordinate(axis) - centroid[axis])) * f.normal(axis);
                }
                if (projected < .75) {
                    violated++;
                    for (int axis = 0; axis < 3; axis++) adjustment[axis] += (.75 - projected) * f.normal(axis);
                }
            }
            if (violated == 0) break;
            for (int axis = 0; axis < 3; axis++) eye[axis] += adjustment[axis] / violated;
        }
        for (int axis = 0; axis < 3; axis++) eye[axis] += centroid[axis];

        HashSet<Enclosure.Cell> blocks = new HashSet<>(), spectators = new HashSet<>();
        for (Face f : panels) blocks.add(f.block());
        // The radius is half the span plus 2, at least 3, so span 10 gives a cube of radius 7
        // around the eye cell. Long arithmetic and the clamps keep the bounds inside int range.
        long radius = (long) Math.max(3, Math.ceil(span * .5 + 2));
        int x = (int) Math.floor(eye[0]), y = (int) Math.floor(eye[1]), z = (int) Math.floor(eye[2]);
        long[] min = {Math.max(Integer.MIN_VALUE, x - radius), Math.max(Integer.MIN_VALUE, y - radius), Math.max(Integer.MIN_VALUE, z - radius)};
        long[] max = {Math.min(Integer.MAX_VALUE, x + radius), Math.min(Integer.MAX_VALUE, y + radius), Math.min(Integer.MAX_VALUE, z + radius)};
        for (Face f : panels) for (int axis = 0; axis < 3; axis++) {
            int normal = f.normal(axis);
            // Clips the cube to the front side of each face. For block x=4, normal +1 puts the
            // plane at 5 and gives min 5; normal -1 puts the plane at 4 and gives max 3.
            if (normal > 0) min[axis] = Math.max(min[axis], (long) Math.ceil(f.coordinate(axis) - .51));
            else if (normal < 0) max[axis] = Math.min(max[axis], (long) Math.floor(f.coordinate(axis) - .49));
        }
        // If clipping leaves min above max on any axis, no cells are added.
        for (long cx = min[0]; cx <= max[0]; ++cx) for (long cy = min[1]; cy <= max[1]; ++cy)
            for (long cz = min[2]; cz <= max[2]; ++cz) {
                var cell = new Enclosure.Cell((int) cx, (int) cy, (int) cz);
                if (!blocks.contains(cell)) spectators.add(cell);
            }
        // As a fallback, uses the cell directly in front of each face, unless a face block
        // occupies it.
        if (spectators.isEmpty()) for (Face f : panels) {
            var candidate = new Enclosure.Cell(
                    f.block().x() + f.nx(), f.block().y() + f.ny(), f.block().z() + f.nz());
            if (!blocks.contains(candidate)) spectators.add(candidate);
        }
        // Still empty means every front cell is a face block, so detect throws.
        if (spectators.isEmpty()) throw new IllegalArgumentException("贴片没有可观看的空间");
        // Bounds cover the eye cell, the face blocks and the viewing space.
        int minBx = x, minBy = y, minBz = z, maxBx = x, maxBy = y, maxBz = z;
        for (var b : blocks) {
            minBx = Math.min(minBx, b.x()); minBy = Math.min(minBy, b.y()); minBz = Math.min(minBz, b.z());
            maxBx = Math.max(maxBx, b.x()); maxBy = Math.max(maxBy, b.y()); maxBz = Math.max(maxBz, b.z());
        }
        for (var s : spectators) {
            minBx = Math.min(minBx, s.x()); minBy = Math.min(minBy, s.y()); minBz = Math.min(minBz, s.z());
            maxBx = Math.max(maxBx, s.x()); maxBy = Math.max(maxBy, s.y()); maxBz = Math.max(maxBz, s.z());
        }
        // Both sets are handed out as unmodifiable copies.
        return new Enclosure.Result(Set.copyOf(blocks), Set.copyOf(spectators),
                new Enclosure.Cell(minBx, minBy, minBz), new Enclosure.Cell(maxBx, maxBy, maxBz),
                true, eye[0], eye[1], eye[2]);
    }
}
