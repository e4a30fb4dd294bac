// Stand-in for Minecraft's LightChunkGetter (not served here): only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    BlockGetter getLevel();
}
