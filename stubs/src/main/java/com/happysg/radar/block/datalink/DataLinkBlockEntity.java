// Stand-in for Create Radar's DataLinkBlockEntity (not served here): only what the mod calls.
package com.happysg.radar.block.datalink;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A data link's state: its target (a network controller), kept as an offset saved under "TargetOffset". */
public class DataLinkBlockEntity extends BlockEntity {
    /** Valid for the block registered as {@link DataLinkBlock#ID} (registered before this class loads). */
    public static final BlockEntityType<DataLinkBlockEntity> TYPE = BlockEntityType.Builder.of(
            DataLinkBlockEntity::new, BuiltInRegistries.BLOCK.get(DataLinkBlock.ID)).build(null);

    private BlockPos targetOffset;

    public DataLinkBlockEntity(final BlockPos pos, final BlockState state) {
        this(TYPE, pos, state);
    }

    public DataLinkBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    public void target(final BlockPos target) {
        this.targetOffset = target.subtract(this.worldPosition);
    }

    public BlockPos getTargetPosition() {
        return this.targetOffset == null ? null : this.worldPosition.offset(this.targetOffset);
    }

    /** The direction from the link to the block it is attached to. */
    public Direction getDirection() {
        final BlockState state = this.getBlockState();
        return state.hasProperty(DataLinkBlock.FACING) ? state.getValue(DataLinkBlock.FACING).getOpposite() : Direction.DOWN;
    }

    public void notifyUpdate() {
        this.setChanged();
        if (this.level != null) this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (this.targetOffset != null) tag.put("TargetOffset", NbtUtils.writeBlockPos(this.targetOffset));
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.targetOffset = NbtUtils.readBlockPos(tag, "TargetOffset").orElse(null);
    }
}
