// Stand-in for Sable's SubLevel (not served here): only what the mod calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * A moving structure: its blocks live in a plot of chunks of the same level, and its logical pose
 * maps plot positions to world positions. A new sub-level's pose is the identity around the plot's
 * centre block; the run that adds it moves it by changing the pose.
 */
public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final LevelPlot plot;
    private final Pose3d logicalPose = new Pose3d();
    private final BoundingBox3d boundingBox = new BoundingBox3d();
    private boolean removed;

    protected SubLevel(final Level level, final UUID uniqueId, final ChunkPos plotOrigin, final int plotChunks) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plot = this.createPlot(plotOrigin, plotChunks);
        final BlockPos center = this.plot.getCenterBlock();
        this.logicalPose.rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        this.logicalPose.position().set(this.logicalPose.rotationPoint());
        this.boundingBox.set(center.getX(), center.getY(), center.getZ(),
                center.getX() + 1, center.getY() + 1, center.getZ() + 1);
    }

    protected LevelPlot createPlot(final ChunkPos origin, final int chunks) {
        return new LevelPlot(this, origin, chunks);
    }

    public Level getLevel() {
        return this.level;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public LevelPlot getPlot() {
        return this.plot;
    }

    /** The pose the server's physics uses; mutable, changed by whoever moves the sub-level. */
    public Pose3d logicalPose() {
        return this.logicalPose;
    }

    /** World-space bounds, kept by whoever moves the sub-level. */
    public BoundingBox3d boundingBox() {
        return this.boundingBox;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    /** Called by the container when the sub-level is removed from it. */
    public void markRemoved() {
        this.removed = true;
    }
}
