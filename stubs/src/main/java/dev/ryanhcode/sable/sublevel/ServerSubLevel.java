// Stand-in for Sable's ServerSubLevel (not served here): only what the mod calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerSubLevel extends SubLevel {
    public ServerSubLevel(final ServerLevel level, final UUID uniqueId, final ChunkPos plotOrigin, final int plotChunks) {
        super(level, uniqueId, plotOrigin, plotChunks);
    }

    @Override
    protected LevelPlot createPlot(final ChunkPos origin, final int chunks) {
        return new ServerLevelPlot(this, origin, chunks);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerLevelPlot getPlot() {
        return (ServerLevelPlot) super.getPlot();
    }
}
