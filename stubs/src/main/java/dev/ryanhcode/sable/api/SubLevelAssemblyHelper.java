// Stand-in for Sable's SubLevelAssemblyHelper (not served here): only what the mod calls.
package dev.ryanhcode.sable.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Moves blocks from the world into a sub-level's plot when a structure is assembled. */
public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /**
     * Clears the sources, then places each block at its transformed position in the destination;
     * a block entity's saved data is loaded into the block entity at its new position, which the
     * clients then receive.
     */
    public static void moveBlocks(final ServerLevel level, final AssemblyTransform transform, final Iterable<BlockPos> blocks) {
        final List<BlockPos> sources = new ArrayList<>();
        final List<BlockState> states = new ArrayList<>();
        final List<CompoundTag> data = new ArrayList<>();
        for (final BlockPos pos : blocks) {
            sources.add(pos.immutable());
            states.add(level.getBlockState(pos));
            final BlockEntity blockEntity = level.getBlockEntity(pos);
            data.add(blockEntity == null ? null : blockEntity.saveWithoutMetadata(level.registryAccess()));
        }
        for (final BlockPos pos : sources) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        final ServerLevel destination = transform.getLevel();
        for (int i = 0; i < sources.size(); i++) {
            final BlockPos target = transform.apply(sources.get(i));
            destination.setBlock(target, states.get(i), 3);
            final BlockEntity moved = destination.getBlockEntity(target);
            if (data.get(i) == null || moved == null) continue;
            moved.loadWithComponents(data.get(i), destination.registryAccess());
            moved.setChanged();
            destination.sendBlockUpdated(target, states.get(i), states.get(i), 3);
        }
    }

    /** Source position to destination position: rotate about the origin, then move to the target. */
    public static class AssemblyTransform {
        private final ServerLevel level;
        private final BlockPos origin;
        private final BlockPos target;
        private final Rotation rotation;

        public AssemblyTransform(final ServerLevel level, final BlockPos origin, final BlockPos target, final Rotation rotation) {
            this.level = level;
            this.origin = origin;
            this.target = target;
            this.rotation = rotation;
        }

        public ServerLevel getLevel() {
            return this.level;
        }

        public Rotation getRotation() {
            return this.rotation;
        }

        public BlockPos apply(final BlockPos pos) {
            final BlockPos local = pos.subtract(this.origin);
            final Direction east = this.rotation.rotate(Direction.EAST);
            final Direction south = this.rotation.rotate(Direction.SOUTH);
            return this.target.offset(
                    local.getX() * east.getStepX() + local.getZ() * south.getStepX(),
                    local.getY(),
                    local.getX() * east.getStepZ() + local.getZ() * south.getStepZ());
        }
    }
}
