// Stand-in for Create Radar's SableUtils (not served here): only what the mod calls.
package com.happysg.radar.compat.vs2;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SableUtils {
    private SableUtils() {
    }

    /** The block's corner in world space: moved out of its sub-level plot if it lies in one. */
    public static Vec3 getWorldVec(final Level level, final BlockPos pos) {
        final SubLevelContainer container = SubLevelContainer.getContainer(level);
        final LevelPlot plot = container == null ? null : container.getPlot(new ChunkPos(pos));
        if (plot == null) return new Vec3(pos.getX(), pos.getY(), pos.getZ());
        final Vector3d world = plot.getSubLevel().logicalPose().transformPosition(new Vector3d(pos.getX(), pos.getY(), pos.getZ()));
        return new Vec3(world.x, world.y, world.z);
    }
}
