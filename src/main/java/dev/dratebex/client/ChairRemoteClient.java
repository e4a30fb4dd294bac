/*
 * Keeps an external controller's session mode in step with the remote item installed for the
 * player, on each client tick. When the installed stack changes, the session is switched off for
 * the old stack and on for the new one. Otherwise it is set back to active while a stack is
 * installed and no screen is open.
 */
package dev.dratebex.client;

import com.mojang.logging.LogUtils;

import dev.dratebex.chair.ChairRemote;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public final class ChairRemoteClient {
  private static ItemStack previous = ItemStack.EMPTY;
  private static final String HANDLER = "com.getitemfromblock.create_tweaked_controllers.controller"
    + ".TweakedLinkedControllerClientHandler";

  public static void tick() {
    Minecraft minecraft = Minecraft.getInstance();
    ItemStack stack = ChairRemote.installed(minecraft.player);
    // An identity check followed by an item and component comparison, so a new but equal stack
    // counts as unchanged.
    if(stack != previous && !ItemStack.isSameItemSameComponents(stack,previous)) {
      if(!previous.isEmpty()) setActive(false);
      previous = stack;
      if(!stack.isEmpty()) setActive(true);
      return;
    }

    previous = stack;
    if(!stack.isEmpty() && minecraft.screen == null) setActive(true);
  }

  private static void setActive(boolean required) {// 通过反射切换 Tweaked 控制器的会话状态。
    try {
      Class<?> handler = Class.forName(HANDLER);
      // toggle flips the mode, so it is only called when the current MODE differs from the one
      // required; failures are logged rather than thrown.
      if(handler.getField("MODE").get(null).toString().equals("ACTIVE") == required) return;
      handler.getMethod("toggle").invoke(null);
    } catch(ReflectiveOperationException exception) {
      LogUtils.getLogger().warn("Cannot change installed controller session",exception);
    }
  }
}
