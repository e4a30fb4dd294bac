/*
 * Before a contraption entity handles a player's click on one of its local blocks, offers the
 * click first to `LaserControl` and then to `MovingScreens`. If either accepts it, the method
 * returns true and the contraption's own handling is skipped.
 */
package dev.dratebex.mixin;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.dratebex.LaserControl;
import dev.dratebex.MovingScreens;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractContraptionEntity.class, remap = false)
public abstract class MovingScreenInteractionMixin {
    @Inject(method = "handlePlayerInteraction", at = @At("HEAD"), cancellable = true)
    private void omni$screen(Player player, BlockPos localPos, Direction side, InteractionHand hand, CallbackInfoReturnable<Boolean> cir) {
        // `||` short-circuits, so `MovingScreens` is not consulted once `LaserControl` accepts.
        if (LaserControl.interact((AbstractContraptionEntity) (Object) this, player, localPos, hand)
                || MovingScreens.interact((AbstractContraptionEntity) (Object) this, player, localPos, side, hand)) {
            // On a cancellable callback, `setReturnValue` also cancels the rest of the method.
            cir.setReturnValue(true);
        }
    }
}
