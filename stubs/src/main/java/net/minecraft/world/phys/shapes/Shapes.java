// Stand-in for Minecraft's Shapes (not served here): only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/**
 * Gives the empty shape from box when a minimum exceeds its maximum, where Minecraft's throws, and
 * joins with OR by keeping every input box unmerged.
 */
public final class Shapes {
    private Shapes() {}

    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x1 >= x2 || y1 >= y2 || z1 >= z2) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    private static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) boxes.addAll(other.toAabbs());
        return new VoxelShape(boxes);
    }

    /** Combines two shapes box by box; OR keeps both lists, AND keeps the pairwise overlaps. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op == BooleanOp.OR) return or(a, b);
        List<AABB> boxes = new ArrayList<>();
        for (AABB p : a.toAabbs()) {
            for (AABB q : b.toAabbs()) {
                double x1 = Math.max(p.minX, q.minX), y1 = Math.max(p.minY, q.minY), z1 = Math.max(p.minZ, q.minZ);
                double x2 = Math.min(p.maxX, q.maxX), y2 = Math.min(p.maxY, q.maxY), z2 = Math.min(p.maxZ, q.maxZ);
                if (x1 < x2 && y1 < y2 && z1 < z2) boxes.add(new AABB(x1, y1, z1, x2, y2, z2));
            }
        }
        return new VoxelShape(boxes);
    }
}
