// Stand-in for Create's DisplayLinkContext (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** What a display source reads from: the level, the link and the source position and config. */
public class DisplayLinkContext {
    private final Level level;
    private final DisplayLinkBlockEntity blockEntity;

    public DisplayLinkContext(Level level, DisplayLinkBlockEntity blockEntity) {
        this.level = level;
        this.blockEntity = blockEntity;
    }

    public Level level() {
        return level;
    }

    public DisplayLinkBlockEntity blockEntity() {
        return blockEntity;
    }

    public BlockPos getSourcePos() {
        // The link's own position, not Create's attached source block.
        return blockEntity.getBlockPos();
    }

    public BlockEntity getSourceBlockEntity() {
        return level.getBlockEntity(getSourcePos());
    }

    public CompoundTag sourceConfig() {
        return blockEntity.getSourceConfig();
    }
}
