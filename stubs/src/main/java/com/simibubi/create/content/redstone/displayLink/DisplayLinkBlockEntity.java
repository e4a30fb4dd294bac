// Stand-in for Create's DisplayLinkBlockEntity (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.displayLink;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DisplayLinkBlockEntity extends SmartBlockEntity {
    public DisplaySource activeSource;
    /**
     * Held only in memory here; Create's link also writes the source config into its saved data.
     */
    private CompoundTag sourceConfig = new CompoundTag();

    public DisplayLinkBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void setSourceConfig(CompoundTag sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    public CompoundTag getSourceConfig() {
        return sourceConfig;
    }
}
