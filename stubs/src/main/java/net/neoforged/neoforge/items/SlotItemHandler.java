// Stand-in for NeoForge's SlotItemHandler (not served here): only what the mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A menu slot over one slot of an item handler instead of a container. */
public class SlotItemHandler extends Slot {
    private static final Container NONE = new Container() {
        @Override public int getContainerSize() { return 0; }
        @Override public ItemStack getItem(int slot) { return ItemStack.EMPTY; }
        @Override public void setItem(int slot, ItemStack stack) { }
        @Override public ItemStack removeItem(int slot, int amount) { return ItemStack.EMPTY; }
        @Override public void setChanged() { }
    };
    private final IItemHandler itemHandler;
    private final int handlerSlot;

    public SlotItemHandler(IItemHandler itemHandler, int index, int x, int y) {
        super(NONE, index, x, y);
        this.itemHandler = itemHandler;
        this.handlerSlot = index;
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && itemHandler.isItemValid(handlerSlot, stack);
    }

    @Override
    public ItemStack getItem() {
        return itemHandler.getStackInSlot(handlerSlot);
    }

    /**
     * This stub casts to ItemStackHandler, so any other handler throws ClassCastException;
     * NeoForge casts to IItemHandlerModifiable.
     */
    @Override
    public void set(ItemStack stack) {
        ((ItemStackHandler) itemHandler).setStackInSlot(handlerSlot, stack);
        setChanged();
    }

    @Override
    public int getMaxStackSize() {
        return itemHandler.getSlotLimit(handlerSlot);
    }

    /**
     * Takes only the smaller of the two limits, where NeoForge asks the handler by a simulated
     * insert.
     */
    @Override
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    @Override
    public boolean mayPickup(Player player) {
        return !itemHandler.extractItem(handlerSlot, 1, true).isEmpty();
    }

    @Override
    public ItemStack remove(int amount) {
        return itemHandler.extractItem(handlerSlot, amount, false);
    }
}
