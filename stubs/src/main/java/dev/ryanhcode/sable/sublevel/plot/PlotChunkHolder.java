// Stand-in for Sable's PlotChunkHolder (not served here): only what the mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.chunk.LevelChunk;

/** One loaded chunk of a plot. */
public class PlotChunkHolder {
    private final LevelChunk chunk;

    public PlotChunkHolder(final LevelChunk chunk) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return this.chunk;
    }
}
