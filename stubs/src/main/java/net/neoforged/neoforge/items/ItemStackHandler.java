// Stand-in for NeoForge's ItemStackHandler (not served here): only what the mod calls.
package net.neoforged.neoforge.items;

import java.util.Arrays;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** A fixed number of item slots that saves to and loads from a tag. */
public class ItemStackHandler implements IItemHandler {
    /**
     * Kept as a plain array in this stub, unlike NeoForge, whose ItemStackHandler holds a
     * NonNullList here.
     */
    protected ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override
    public int getSlots() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack;
        onContentsChanged(slot);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = stacks[slot];
        if (amount <= 0 || existing.isEmpty()) return ItemStack.EMPTY;
        int moved = Math.min(amount, existing.getCount());
        if (!simulate) {
            stacks[slot] = moved == existing.getCount() ? ItemStack.EMPTY : existing.copyWithCount(existing.getCount() - moved);
            onContentsChanged(slot);
        }
        return existing.copyWithCount(moved);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 99;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        ListTag items = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            if (stacks[slot].isEmpty()) continue;
            CompoundTag item = (CompoundTag) stacks[slot].save(registries);
            item.putInt("Slot", slot);
            items.add(item);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Items", items);
        tag.putInt("Size", stacks.length);
        return tag;
    }

    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        stacks = new ItemStack[tag.contains("Size") ? tag.getInt("Size") : stacks.length];
        Arrays.fill(stacks, ItemStack.EMPTY);
        ListTag items = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.getCompound(i);
            int slot = item.getInt("Slot");
            if (slot >= 0 && slot < stacks.length) stacks[slot] = ItemStack.parseOptional(registries, item);
        }
        onLoad();
    }

    protected void onLoad() {
    }

    protected void onContentsChanged(int slot) {
    }
}
