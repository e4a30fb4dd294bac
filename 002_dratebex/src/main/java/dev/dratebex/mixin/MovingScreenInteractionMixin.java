/*
 * Hooks the start of player interaction with a Create contraption entity so the mod's
 * moving-screen handler gets the click before Create does.
 */
package dev.dratebex.mixin;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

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
    private void omni$screen(
            Player player,
            BlockPos local,
            Direction facing,
            InteractionHand hand,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // The handler receives the contraption, the clicked block position, face and hand; when it
        // reports the click handled, setting true cancels Create's own handling, otherwise the
        // original method runs unchanged.
        if (MovingScreens.interact((AbstractContraptionEntity) (Object) this, player, local, facing, hand)) {
            callback.setReturnValue(true);
        }
    }
}
