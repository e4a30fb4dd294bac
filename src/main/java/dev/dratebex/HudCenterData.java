/*
 * Stores an optional Vec3 HUD center in NBT. `save` writes x/y/z as a nested compound or removes
 * the key for null, `load` reads it back, and `move` shifts it by a block offset. In all three
 * methods, null means there is no center.
 */
package dev.dratebex;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/** Reads, writes and offsets the optional HUD center stored under "hudCenter". */
public final class HudCenterData {
    public static Vec3 move(Vec3 center, BlockPos by) {
        // A null center passes through unchanged, so callers can shift without checking first.
        return center == null ? null : center.add(by.getX(), by.getY(), by.getZ());
    }

    public static void save(CompoundTag tag, Vec3 center) {
        if (center == null) tag.remove("hudCenter");
        else {
            var point = new CompoundTag();
            point.putDouble("x", center.x); point.putDouble("y", center.y); point.putDouble("z", center.z);
            tag.put("hudCenter", point);
        }
    }

    public static Vec3 load(CompoundTag tag) {
        // Tag type 10 is a compound; a missing or wrongly typed entry loads as no center.
        if (!tag.contains("hudCenter", 10)) return null;
        var point = tag.getCompound("hudCenter");
        double x = point.getDouble("x"), y = point.getDouble("y"), z = point.getDouble("z");
        // Any NaN or infinite coordinate rejects the whole point. Missing x, y or z entries read
        // as 0.0.
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) ? new Vec3(x, y, z) : null;
    }
}
