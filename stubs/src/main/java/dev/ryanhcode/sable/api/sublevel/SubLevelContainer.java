// Stand-in for Sable's SubLevelContainer (not served here): only what the mod calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * The sub-levels of one level. Every level has a container (server levels a
 * {@link ServerSubLevelContainer}, client levels a {@link ClientSubLevelContainer}); it is empty
 * until a run adds a sub-level.
 */
public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level level;
    private final List<SubLevel> subLevels = new ArrayList<>();

    protected SubLevelContainer(final Level level) {
        this.level = level;
    }

    /** The level's container, typed as the caller needs it; null for a null level. */
    @SuppressWarnings("unchecked")
    public static <T extends SubLevelContainer> T getContainer(final Level level) {
        if (level == null) return null;
        return (T) CONTAINERS.computeIfAbsent(level, key -> key instanceof ServerLevel server
                ? new ServerSubLevelContainer(server)
                : key.isClientSide ? new ClientSubLevelContainer(key) : new SubLevelContainer(key));
    }

    public Level getLevel() {
        return this.level;
    }

    public void add(final SubLevel subLevel) {
        if (subLevel.getLevel() != this.level) throw new IllegalArgumentException("sub-level belongs to another level");
        this.subLevels.add(subLevel);
    }

    public void remove(final SubLevel subLevel) {
        if (this.subLevels.remove(subLevel)) subLevel.markRemoved();
    }

    public List<? extends SubLevel> getAllSubLevels() {
        return List.copyOf(this.subLevels);
    }

    public SubLevel getSubLevel(final UUID id) {
        for (final SubLevel subLevel : this.subLevels) if (subLevel.getUniqueId().equals(id)) return subLevel;
        return null;
    }

    /** The plot that holds the chunk, or null. */
    public LevelPlot getPlot(final ChunkPos chunk) {
        for (final SubLevel subLevel : this.subLevels) if (subLevel.getPlot().contains(chunk)) return subLevel.getPlot();
        return null;
    }

    /** True when the position lies in a plot. */
    public boolean inBounds(final BlockPos pos) {
        return this.getPlot(new ChunkPos(pos)) != null;
    }
}
