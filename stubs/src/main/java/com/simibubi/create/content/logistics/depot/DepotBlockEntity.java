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

/** The stack held on a depot, offered as an item handler of one slot. */
public class DepotBlockEntity extends BlockEntity implements IItemHandler {
    private ItemStack held = ItemStack.EMPTY;

    public DepotBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    void setHeldItem(ItemStack stack) {
        held = stack;
        setChanged();
    }

    @Override
    public int getSlots() {
        return 1;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return held;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack taken = held.copyWithCount(Math.min(amount, held.getCount()));
        if (!simulate && !taken.isEmpty()) setHeldItem(held.copyWithCount(held.getCount() - taken.getCount()));
        return taken;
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
        if (!held.isEmpty()) tag.put("HeldItem", held.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        held = ItemStack.parseOptional(registries, tag.getCompound("HeldItem"));
    }
}
