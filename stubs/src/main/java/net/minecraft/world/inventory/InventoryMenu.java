// Stand-in for Minecraft's InventoryMenu (not served here): only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own menu, open while no other menu is. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        // Menu index equals inventory slot here, unlike Minecraft's layout.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) addSlot(new Slot(inventory, slot, 0, 0));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
