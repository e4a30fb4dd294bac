package dev.dratebex.region;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Joins the shapes of grouped cabins on one body into a single cabin. */
public final class GroupedCabin {
    private GroupedCabin() {}

    /** Every body's shapes must join; throws IllegalArgumentException for the first that does not. */
    public static void validateBodies(List<List<Enclosure.Result>> bodies) {
        // The combined result is dropped; the call is made only for its exception. Bodies with no
        // shapes are skipped.
        for (List<Enclosure.Result> shapes : bodies) if (!shapes.isEmpty()) combine(shapes, shapes.getFirst());
    }

    /**
     * Unites walls and interiors. Two shapes join when they share a cell or a cell of one is a face
     * neighbour of a cell of the other; all shapes must be joined through such links, or
     * IllegalArgumentException is thrown. The result is open when any part is, centred as the
     * primary shape.
     */
    public static Enclosure.Result combine(List<Enclosure.Result> shapes, Enclosure.Result primary) {
        if (shapes.isEmpty()) throw new IllegalArgumentException("没有可合并的座舱");
        // A breadth-first walk over shape indices starts from shape 0. Each pass tests every
        // shape, so n shapes cost up to n squared touch tests.
        Set<Integer> joined = new HashSet<>(Set.of(0));
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(0));
        while (!queue.isEmpty()) {
            int current = queue.remove();
            for (int other = 0; other < shapes.size(); other++)
                if (!joined.contains(other) && touches(shapes.get(current), shapes.get(other))) {
                    joined.add(other);
                    queue.add(other);
                }
        }
        // A shape not reached from shape 0 has no chain of touching shapes linking it to shape 0.
        if (joined.size() != shapes.size()) throw new IllegalArgumentException("座舱互不相连，无法合并");
        Set<Enclosure.Cell> walls = new HashSet<>(), interior = new HashSet<>();
        boolean open = false;
        // These sentinels are always replaced, since shapes is not empty here.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Enclosure.Result shape : shapes) {
            walls.addAll(shape.walls());
            interior.addAll(shape.interior());
            open |= shape.open();
            minX = Math.min(minX, shape.min().x()); minY = Math.min(minY, shape.min().y()); minZ = Math.min(minZ, shape.min().z());
            maxX = Math.max(maxX, shape.max().x()); maxY = Math.max(maxY, shape.max().y()); maxZ = Math.max(maxZ, shape.max().z());
        }
        // Set.copyOf gives immutable sets. The bounds cover all shapes, but the centre is the
        // primary's.
        return new Enclosure.Result(Set.copyOf(walls), Set.copyOf(interior), new Enclosure.Cell(minX, minY, minZ),
                new Enclosure.Cell(maxX, maxY, maxZ), open, primary.centerX(), primary.centerY(), primary.centerZ());
    }

    private static boolean touches(Enclosure.Result a, Enclosure.Result b) {
        // b's walls and interior form one lookup set, and a's cells are tested against it.
        Set<Enclosure.Cell> cells = new HashSet<>(b.walls());
        cells.addAll(b.interior());
        for (Set<Enclosure.Cell> part : List.of(a.walls(), a.interior()))
            for (Enclosure.Cell cell : part) {
                if (cells.contains(cell)) return true;
                for (int[] step : STEPS)
                    if (cells.contains(new Enclosure.Cell(cell.x() + step[0], cell.y() + step[1], cell.z() + step[2]))) return true;
            }
        return false;
    }

    /**
     * Face neighbours only, so shapes that meet only at an edge or a corner do not count as
     * touching.
     */
    private static final int[][] STEPS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
}
