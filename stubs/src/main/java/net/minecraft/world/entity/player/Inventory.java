// Stand-in for Minecraft's Inventory (not served here): only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Slots 0-35 main (0-8 hotbar), 36-39 armour (feet to head), 40 offhand. */
public class Inventory implements Container {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    public int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    private List<ItemStack> compartment(int slot) {
        return slot < 36 ? items : slot < 40 ? armor : offhand;
    }

    private int offset(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public int getContainerSize() {
        return 41;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return compartment(slot).get(offset(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        compartment(slot).set(offset(slot), stack);
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) compartment(slot).set(offset(slot), ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    /** Puts the stack into matching stacks, then the first empty main slot; returns whether all of it fit. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Merging follows main-slot order only; Minecraft's add first tries the selected hotbar
        // slot and then the offhand (slot 40).
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack there = items.get(i);
            if (!there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                int add = Math.min(there.getMaxStackSize() - there.getCount(), stack.getCount());
                if (add > 0) {
                    there.grow(add);
                    stack.shrink(add);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(stack.getCount()));
            }
        }
        setChanged();
        // There is no creative case here; Minecraft's add empties the stack and reports true for a
        // creative player when nothing fit.
        return stack.isEmpty();
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }
}
