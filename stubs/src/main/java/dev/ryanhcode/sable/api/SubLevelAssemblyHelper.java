// Stand-in for Sable's SubLevelAssemblyHelper (not served here): only what the mod calls.
package dev.ryanhcode.sable.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** Moves blocks from the world into a sub-level's plot when a structure is assembled. */
public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /** Copies each block to its transformed position in the destination, then clears the sources. */
    public static void moveBlocks(final ServerLevel level, final AssemblyTransform transform, final Iterable<BlockPos> blocks) {
        final List<BlockPos> sources = new ArrayList<>();
        final List<BlockState> states = new ArrayList<>();
        for (final BlockPos pos : blocks) {
            sources.add(pos.immutable());
            states.add(level.getBlockState(pos));
        }
        for (final BlockPos pos : sources) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        for (int i = 0; i < sources.size(); i++) {
            transform.getLevel().setBlock(transform.apply(sources.get(i)), states.get(i), 3);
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
