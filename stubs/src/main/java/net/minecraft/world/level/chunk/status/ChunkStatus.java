// Stand-in for Minecraft's ChunkStatus (not served here): only what the mod calls.
package net.minecraft.world.level.chunk.status;

/** Generation stages; every stand-in chunk is complete (FULL). */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
