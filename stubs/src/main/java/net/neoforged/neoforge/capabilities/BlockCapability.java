// Stand-in for NeoForge's BlockCapability (not served here): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** A capability that blocks offer; here a block entity offers it by implementing its type. */
public class BlockCapability<T, C> {
    private final Class<T> type;

    public BlockCapability(Class<T> type) {
        this.type = type;
    }

    /** What Level.getCapability answers: the block entity at pos if it implements T, else null. */
    public T getCapability(Level level, BlockPos pos, C context) {
        Object blockEntity = level.getBlockEntity(pos);
        return type.isInstance(blockEntity) ? type.cast(blockEntity) : null;
    }
}
