// Stand-in for Sable's Sable (not served here): only what the mod calls.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    /** Position queries that see through sub-levels. */
    public static final class Helper {
        private Helper() {
        }

        /** Squared distance between two points after each is moved out of its plot into world space. */
        public double distanceSquaredWithSubLevels(final Level level, final Vec3 from, final double x, final double y, final double z) {
            final Vector3d a = this.toWorld(level, new Vector3d(from.x, from.y, from.z));
            final Vector3d b = this.toWorld(level, new Vector3d(x, y, z));
            return a.distanceSquared(b);
        }

        /** The client sub-level whose plot holds the block entity, or null. */
        public ClientSubLevel getContainingClient(final BlockEntity blockEntity) {
            final Level level = blockEntity.getLevel();
            if (level == null || !level.isClientSide) return null;
            final SubLevelContainer container = SubLevelContainer.getContainer(level);
            final LevelPlot plot = container.getPlot(new ChunkPos(blockEntity.getBlockPos()));
            return plot != null && plot.getSubLevel() instanceof ClientSubLevel client ? client : null;
        }

        private Vector3d toWorld(final Level level, final Vector3d position) {
            final SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return position;
            final LevelPlot plot = container.getPlot(new ChunkPos(BlockPos.containing(position.x, position.y, position.z)));
            return plot == null ? position : plot.getSubLevel().logicalPose().transformPosition(position);
        }
    }
}
