/*
 * Caches, per body and keyed by the identity of its sub-level, the block positions inside that
 * body's enclosure that need drawing. positions() resets the whole cache when the client level
 * changes, returns the stored list while shape, topology version and game time still agree, and
 * otherwise rescans the interior. changed() evicts only entries whose interior or walls hold the
 * edited cell, so the next positions() call for that body rescans.
 */
package dev.dratebex.client;

import dev.dratebex.DrateBex;
import dev.dratebex.ScreenTopologyCache;
import dev.dratebex.region.Enclosure;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/** Client cache of the solid blocks inside each body's enclosure, rebuilt when its shape or topology version changes or a block in it changes. */
public final class CabinContentsCache {
    /**
     * Shape and version are compared on lookup, tick guards against game time going backwards, and
     * positions is an immutable copy shared with callers.
     */
    private record Entry(Enclosure.Result shape, long version, long tick, List<BlockPos> positions) {}

    /**
     * Compared by identity with the client level, so changed() ignores edits reported from any
     * other level.
     */
    private static Object world;
    private static final Map<Object, Entry> entries = new IdentityHashMap<>();

    public static void clear() {
        world = null;
        entries.clear();
    }

    /** Drops every entry whose interior or walls contain the changed block. */
    public static void changed(Level level, BlockPos pos) {
        if (world != level) return;
        Enclosure.Cell c = new Enclosure.Cell(pos.getX(), pos.getY(), pos.getZ());
        entries.values().removeIf(e -> e.shape.interior().contains(c) || e.shape.walls().contains(c));
    }

    /**
     * Dereferences the client level without a null check, so callers must only use it while a
     * level is loaded.
     */
    static List<BlockPos> positions(DisplayRenderer.Body body) {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            clear();
            world = level;
        }
        long version = ScreenTopologyCache.version(level);
        long tick = level.getGameTime();
        Entry cached = entries.get(body.sub());
        // A game time earlier than the cached one invalidates the entry.
        if (cached != null && cached.shape.equals(body.shape()) && cached.version == version && tick >= cached.tick) {
            return cached.positions;
        }
        List<BlockPos> found = new ArrayList<>();
        for (Enclosure.Cell cell : body.shape().interior()) {
            BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // Because && binds tighter than ||, a cell is skipped when it is air, or when its
            // render shape is not MODEL and its block entity is not recognised by
            // LittleTilesCompat.
            if (state.isAir() || state.getRenderShape() != RenderShape.MODEL && !LittleTilesCompat.isTiles(level.getBlockEntity(pos))) continue;
            if (DrateBex.isScreen(state) || DisplayRenderer.panelScreen(pos)) continue;
            found.add(pos);
        }
        Entry entry = new Entry(body.shape(), version, tick, List.copyOf(found));
        entries.put(body.sub(), entry);
        return entry.positions;
    }
}
