// Stand-in for Minecraft's NbtUtils (not served here): only what the mod calls.
package net.minecraft.nbt;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public final class NbtUtils {
    private NbtUtils() {}

    /** A block position is stored as an int array [x, y, z]. */
    public static Tag writeBlockPos(BlockPos pos) {
        return new PrimitiveTag(Tag.TAG_INT_ARRAY, new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        return a.length == 3 ? Optional.of(new BlockPos(a[0], a[1], a[2])) : Optional.empty();
    }
}
