/*
 * Looks up the remote-controller item installed in the chair the player is riding, so callers can
 * use it in place of the held item. mainHand returns that stack when there is one, and otherwise
 * the player's main-hand item.
 */
package dev.dratebex.chair;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ChairRemote {
  public static ItemStack installed(Player player) {
    // A null player, or a player not riding a seat, yields an empty stack.
    if (player == null || !(player.getVehicle() instanceof SeatEntity seat)) return ItemStack.EMPTY;
    if (!(player.level().getBlockEntity(seat.blockPosition()) instanceof ChairHost host)) return ItemStack.EMPTY;
    ItemStack stack = host.chair().module.getStackInSlot(0);
    // A typewriter or any other module counts as no remote.
    return ChairCompat.remote(stack) ? stack : ItemStack.EMPTY;
  }

  public static ItemStack mainHand(Player player) {
    ItemStack stack = installed(player);
    return stack.isEmpty() ? player.getMainHandItem() : stack;
  }
}
