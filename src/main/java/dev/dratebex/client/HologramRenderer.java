package dev.dratebex.client;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Model data of the blocks drawn as holograms by the highlight passes, resolved once per block and
 * kept until the block, its model data or its panels change.
 */
public final class HologramRenderer {
    /**
     * The state is stored so a later call can tell whether the cached data still belongs to the
     * block.
     */
    private record Entry(BlockState state, ModelData data) {}

    /** Per level, including contraption worlds; a level that is gone drops its entries. */
    private static final Map<BlockAndTintGetter, Map<BlockPos, Entry>> models = new WeakHashMap<>();

    /** The model data for the block, resolved again when its state is no longer the cached one. */
    static ModelData modelData(BlockAndTintGetter level, BlockPos pos, BlockState state, BakedModel model, BlockEntity entity) {
        // A level is given its map on first use.
        Map<BlockPos, Entry> cached = models.computeIfAbsent(level, ignored -> new HashMap<>());
        Entry entry = cached.get(pos);
        // BlockState values are canonical instances, so a reference comparison detects a state
        // change.
        if (entry == null || entry.state() != state) {
            entry = new Entry(state, model.getModelData(level, pos, state,
                    entity == null ? ModelData.EMPTY : entity.getModelData()));
            // Stored as an immutable copy, because callers may pass a mutable position that
            // changes after it becomes a key.
            cached.put(pos.immutable(), entry);
        }
        return entry.data();
    }

    /**
     * Drops the entry so the next lookup resolves the data again, even when the state is
     * unchanged.
     */
    public static void changed(Level level, BlockPos pos) {
        Map<BlockPos, Entry> cached = models.get(level);
        // A level with no cached entries has nothing to drop.
        if (cached != null) cached.remove(pos);
    }

    /**
     * Drops the entries of every level at once.
     */
    public static void clear() {
        models.clear();
    }
}
