// Stand-in for NeoForge's ModelDataManager (not served here): only what the mod calls.
package net.neoforged.neoforge.client.model.data;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Mixin target only: the game asks it to refresh a block entity's model data. */
public class ModelDataManager {
    public void requestRefresh(BlockEntity blockEntity) {
    }
}
