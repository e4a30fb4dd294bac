// Stand-in for Minecraft's LevelLightEngine (not served here): only what the mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** Light is read straight from block emission here (see Level.getBrightness), so a re-check has nothing queued. */
public class LevelLightEngine {
    public LevelLightEngine(LightChunkGetter chunkSource) {
    }

    public void checkBlock(BlockPos pos) {
    }
}
