// Stand-in for Minecraft's ChunkSource (not served here): only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The chunks of a level (every chunk counts as loaded; it is made on first use) and its light engine. */
public class ChunkSource implements LightChunkGetter {
    protected final Level level;
    private final LevelLightEngine lightEngine;

    public ChunkSource(Level level) {
        this.level = level;
        this.lightEngine = new LevelLightEngine(this);
    }

    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // Ignores status and load; the game may return null here.
        return level.getChunk(x, z);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunk(x, z);
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public Level getLevel() {
        return level;
    }
}
