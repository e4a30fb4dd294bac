// Stand-in for Minecraft's ServerChunkCache (not served here): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public ServerChunkCache(ServerLevel level) {
        super(level);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) level;
    }
}
