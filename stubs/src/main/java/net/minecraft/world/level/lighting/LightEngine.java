// Stand-in for Minecraft's LightEngine (not served here): only what the mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** The base of one light layer's engine (a mixin target; the stand-in queues nothing). */
public abstract class LightEngine<M, S> {
    protected final LightChunkGetter chunkSource;
    protected final S storage;

    protected LightEngine(LightChunkGetter chunkSource, S storage) {
        this.chunkSource = chunkSource;
        this.storage = storage;
    }

    protected BlockState getState(BlockPos pos) {
        return chunkSource.getLevel().getBlockState(pos);
    }

    /**
     * Queues nothing in this stub; Minecraft adds the entry to its decrease queue.
     */
    protected void enqueueDecrease(long pos, long entry) {
    }

    public static final class QueueEntry {
        private QueueEntry() {
        }

        public static long decreaseAllDirections(int level) {
            return level & 15L | 0x3F0L;
        }
    }
}
