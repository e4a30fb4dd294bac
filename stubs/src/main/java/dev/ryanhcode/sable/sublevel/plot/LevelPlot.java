// Stand-in for Sable's LevelPlot (not served here): only what the mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The square of chunks (of the sub-level's own level) that holds a sub-level's blocks: local chunk
 * (0, 0) is the global chunk {@code origin}, and the plot is {@code chunks} chunks on a side.
 */
public class LevelPlot {
    private final SubLevel subLevel;
    private final ChunkPos origin;
    private final int chunks;

    public LevelPlot(final SubLevel subLevel, final ChunkPos origin, final int chunks) {
        this.subLevel = subLevel;
        this.origin = origin;
        this.chunks = chunks;
    }

    public SubLevel getSubLevel() {
        return this.subLevel;
    }

    /** The plot's side, in chunks. */
    public int getSideLength() {
        return this.chunks;
    }

    public ChunkPos toGlobal(final ChunkPos local) {
        return new ChunkPos(this.origin.x + local.x, this.origin.z + local.z);
    }

    public boolean contains(final ChunkPos global) {
        return global.x >= this.origin.x && global.x < this.origin.x + this.chunks
                && global.z >= this.origin.z && global.z < this.origin.z + this.chunks;
    }

    /** The block at the middle of the plot, at height 0. */
    public BlockPos getCenterBlock() {
        return new BlockPos(this.origin.getMinBlockX() + this.chunks * 8, 0, this.origin.getMinBlockZ() + this.chunks * 8);
    }

    /** The plot's chunks that the level has loaded. */
    public List<PlotChunkHolder> getLoadedChunks() {
        final Level level = this.subLevel.getLevel();
        final List<PlotChunkHolder> loaded = new ArrayList<>();
        for (int x = 0; x < this.chunks; x++) {
            for (int z = 0; z < this.chunks; z++) {
                final ChunkPos global = this.toGlobal(new ChunkPos(x, z));
                final BlockPos corner = new BlockPos(global.getMinBlockX(), 0, global.getMinBlockZ());
                if (level.hasChunkAt(corner)) loaded.add(new PlotChunkHolder(level.getChunkAt(corner)));
            }
        }
        return loaded;
    }

    /** The block entities in the loaded chunks that act on the sub-level. */
    public List<BlockEntitySubLevelActor> getBlockEntityActors() {
        final List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        for (final PlotChunkHolder holder : this.getLoadedChunks()) {
            for (final BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                if (blockEntity instanceof BlockEntitySubLevelActor actor && !blockEntity.isRemoved()) actors.add(actor);
            }
        }
        return actors;
    }
}
