/*
 * Container for a chair: slot 0 is the module slot backed by ChairData.module, followed by 27 main
 * inventory slots and 9 hotbar slots. On the client the host is resolved from the block position
 * that open() sends with the menu. Button clicks route to the typewriter, the strength setter or
 * frequency assignment. Shift-clicks move items between the module slot and the player inventory.
 */
package dev.dratebex.chair;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.dratebex.DrateBex;
import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public final class ChairMenu extends AbstractContainerMenu {
  public final ChairHost host;
  public final BlockPos pos;

  public ChairMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
    // Expects a ChairHost at that position; any other block entity fails the cast.
    this(id, inventory, (ChairHost) inventory.player.level().getBlockEntity(data.readBlockPos()));
  }

  public ChairMenu(int id, Inventory inventory, ChairHost host) {
    super((MenuType<?>) DrateBex.CHAIR_MENU.get(), id);
    this.host = host;
    pos = host.blockEntity().getBlockPos();
    addSlot(new SlotItemHandler(host.chair().module, 0, 25, 39) {
      // The module cannot be taken out while the seat is occupied.
      @Override public boolean mayPickup(Player player) { return !SeatBlock.isSeatOccupied(player.level(), pos); }
    });
    // Inventory indices 9..35 are laid out in three rows, 18 pixels apart, and the hotbar, indices
    // 0..8, sits below at y 228.
    for (int y = 0; y < 3; y++) for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x + y * 9 + 9, 8 + x * 18, 170 + y * 18));
    for (int x = 0; x < 9; x++) addSlot(new Slot(inventory, x, 8 + x * 18, 228));
  }

  public static void open(ServerPlayer player, ChairHost host) {
    // The host writes back into the module item before the menu shows it.
    host.exportModule();
    player.openMenu(new SimpleMenuProvider((id, inventory, viewer) -> new ChairMenu(id, inventory, host), Component.literal("\u7b80\u6613\u64cd\u7eb5\u6905")), host.blockEntity().getBlockPos());
  }

  @Override public boolean stillValid(Player player) {
    // The distance goes through Sable's helper, which accounts for sub-levels; 64 is eight blocks
    // squared.
    return !host.blockEntity().isRemoved() && Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.getEyePosition(), pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
  }

  @Override public ItemStack quickMoveStack(Player player, int index) {
    Slot slot = slots.get(index);
    if (!slot.hasItem()) return ItemStack.EMPTY;
    // Moving out of the module slot obeys the seat rule and exports host state first.
    if (index == 0) {
      if (!slot.mayPickup(player)) return ItemStack.EMPTY;
      host.exportModule();
    }
    ItemStack stack = slot.getItem();
    ItemStack copy = stack.copy();
    // The module goes to slots 1..36, filling from the end. Inventory items try only slot 0, where
    // isItemValid filters them.
    if (!moveItemStackTo(stack, index == 0 ? 1 : 0, index == 0 ? 37 : 1, index == 0)) return ItemStack.EMPTY;
    if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
    slot.onTake(player, stack);
    return copy;
  }

  // Button ids: 0 typewriter, 20-23 strength down/up per channel, 30-33 frequency from main hand, 40-43 frequency from cursor
  @Override public boolean clickMenuButton(Player player, int id) {
    if (!(player instanceof ServerPlayer server) || !stillValid(server)) return false;
    ChairData data = host.chair();
    if (id == 0) {
      host.openTypewriter(server);
      return true;
    }
    if (id >= 20 && id < 24) {
      int slot = (id - 20) / 2;
      // Id 22 gives channel (22-20)/2 = 1 and, being even, steps down; id 23 steps channel 1 up.
      // setStrength clamps the result.
      data.setStrength(slot, data.strength[slot] + (id % 2 == 0 ? -1 : 1));
      return true;
    }
    if (id >= 30 && id < 34) {
      // The frequency slot stores a one-item copy; the held stack is not consumed.
      data.frequency(id - 30, server.getMainHandItem());
      return true;
    }
    if (id >= 40 && id < 44) {
      data.frequency(id - 40, getCarried());
      return true;
    }
    return false;
  }
}
