// Stand-in for Minecraft's BlockLightEngine (not served here): only what the mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

/** The block-light engine (a mixin target: checkNode, propagateIncrease). */
public class BlockLightEngine extends LightEngine<BlockLightSectionStorage.BlockDataLayerStorageMap, BlockLightSectionStorage> {
    public BlockLightEngine(LightChunkGetter chunkSource) {
        super(chunkSource, new BlockLightSectionStorage());
    }

    /**
     * Empty in this stub; Minecraft recomputes this node's light.
     */
    protected void checkNode(long pos) {
    }

    protected void propagateIncrease(long sourcePos, long packed, int lightLevel) {
    }
}
