package dev.dratebex.region;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/** Finds the interior that a closed shell of screen cells encloses. */
public final class Enclosure {
    private Enclosure() {}

    public record Cell(int x, int y, int z) {}

    /**
     * Walls, the enclosed interior and the wall bounds. Open results come from {@link OpenCabin} and
     * carry the estimated centre; a closed result is centred on its bounds.
     */
    public record Result(Set<Cell> walls, Set<Cell> interior, Cell min, Cell max, boolean open,
                         double centerX, double centerY, double centerZ) {
        /**
         * This is the centre of the cells' outer extent. For example, min x 0 and max x 3 span 0
         * to 4, so centerX is 2.0.
         */
        public Result(Set<Cell> walls, Set<Cell> interior, Cell min, Cell max) {
            this(walls, interior, min, max, false, (min.x() + max.x() + 1) / 2.0,
                    (min.y() + max.y() + 1) / 2.0, (min.z() + max.z() + 1) / 2.0);
        }
    }

    /**
     * The shell is the screens joined to the seed across their 26 neighbours. Throws
     * IllegalArgumentException when the seed is no screen or the shell encloses nothing.
     */
    public static Result detect(Set<Cell> screens, Cell seed) {
        // The seed is rejected before the flood, so the shell is never empty.
        if (!screens.contains(seed)) throw new IllegalArgumentException("起点不是显示器");
        Set<Cell> shell = new HashSet<>();
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        shell.add(seed);
        queue.add(seed);
        while (!queue.isEmpty()) {
            Cell at = queue.remove();
            // Checks all 26 neighbours, edges and corners included. The zero offset is the cell
            // itself, which is already in the shell.
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                Cell next = new Cell(at.x() + x, at.y() + y, at.z() + z);
                if (screens.contains(next) && shell.add(next)) queue.add(next);
            }
        }
        // Bounds start at the seed, which is in the shell, so no sentinel values are needed.
        int minX = seed.x(), minY = seed.y(), minZ = seed.z(), maxX = minX, maxY = minY, maxZ = minZ;
        for (Cell cell : shell) {
            minX = Math.min(minX, cell.x()); minY = Math.min(minY, cell.y()); minZ = Math.min(minZ, cell.z());
            maxX = Math.max(maxX, cell.x()); maxY = Math.max(maxY, cell.y()); maxZ = Math.max(maxZ, cell.z());
        }
        // One cell of padding on every side lets the outside fill walk around the whole shell.
        long sizeX = (long) maxX - minX + 3, sizeY = (long) maxY - minY + 3, sizeZ = (long) maxZ - minZ + 3;
        // Sizes are longs so wide bounds do not overflow int. For example, a shell from x 0 to 9
        // gives sizeX 12.
        return WideEnclosure.detect(shell, new Cell(minX, minY, minZ), new Cell(maxX, maxY, maxZ),
                sizeX, sizeY, sizeZ, sizeX * sizeY * sizeZ);
    }
}
