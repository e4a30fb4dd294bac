// Stand-in for Sable's ServerLevelPlot (not served here): only what the mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** A server plot; it saves and loads its data as NBT (the mod's mixin adds its panels there). */
public class ServerLevelPlot extends LevelPlot {
    private CompoundTag data = new CompoundTag();

    public ServerLevelPlot(final ServerSubLevel subLevel, final ChunkPos origin, final int chunks) {
        super(subLevel, origin, chunks);
    }

    @Override
    public ServerSubLevel getSubLevel() {
        return (ServerSubLevel) super.getSubLevel();
    }

    public CompoundTag save() {
        return this.data.copy();
    }

    public void load(final CompoundTag tag) {
        this.data = tag.copy();
    }
}
