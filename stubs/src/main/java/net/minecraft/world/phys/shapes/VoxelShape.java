// Stand-in for Minecraft's VoxelShape (not served here): only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape as the list of boxes it is made of (block-local coordinates, 0..1). */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public List<AABB> toAabbs() { return boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }
}
