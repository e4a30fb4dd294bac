// Stand-in for Create's DepotBlockEntity (not served here): only what the mod calls.
package com.simibubi.create.content.logistics.depot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/** The stack held on a depot, offered as an item handler of one slot. */
public class DepotBlockEntity extends BlockEntity implements IItemHandler {
    private final ItemStackHandler held = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            // Only marks the block for saving; no update is sent to clients, unlike Create's
            // depot, which syncs its held item.
            setChanged();
        }
    };

    public DepotBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    void setHeldItem(ItemStack stack) {
        held.setStackInSlot(0, stack);
    }

    /**
     * One slot; Create's depot handler also counts its output buffer.
     */
    @Override
    public int getSlots() {
        return held.getSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return held.getStackInSlot(slot);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return held.extractItem(slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Inventory", held.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("Inventory")) held.deserializeNBT(registries, tag.getCompound("Inventory"));
    }
}
