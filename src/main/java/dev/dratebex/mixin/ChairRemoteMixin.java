package dev.dratebex.mixin;

import dev.dratebex.chair.ChairRemote;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

// the controller installed in the player's chair counts as held in the main hand
@Pseudo
@Mixin(targets = "com.getitemfromblock.create_tweaked_controllers.controller.TweakedLinkedControllerClientHandler", remap = false)
public abstract class ChairRemoteMixin {
    /**
     * Every main-hand lookup of the controller handler goes through ChairRemote; the owner is left
     * open so calls on LocalPlayer match too.
     */
    @Redirect(method = "*", at = @At(value = "INVOKE", target = "getMainHandItem()Lnet/minecraft/world/item/ItemStack;"), require = 0)
    private static ItemStack omni$mainHand(@Coerce Player player) {
        // Applies to every method of the handler. With @Coerce the receiver is taken as Player, so
        // the same redirect serves calls made on any player subtype.
        return ChairRemote.mainHand(player);
    }
}
