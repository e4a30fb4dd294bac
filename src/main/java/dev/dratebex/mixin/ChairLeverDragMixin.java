package dev.dratebex.mixin;

import dev.dratebex.client.ChairLeverDrag;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// routes the lever drag client's block lookups and network sends through ChairLeverDrag
// for levers it handles
@Pseudo
@Mixin(targets = "prime.analogleverdrag.client.LeverDragClient", remap = false)
public abstract class ChairLeverDragMixin {
    /**
     * Shadows the drag client's static field for the position of the lever being dragged.
     */
    @Shadow
    private static BlockPos activePos;

    /**
     * Shadows the drag client's static field for the signal value being dragged.
     */
    @Shadow
    private static int signal;

    /**
     * Every getBlockState call in the drag client goes through ChairLeverDrag, so a lever placed
     * inside another structure can be resolved.
     */
    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"), require = 0)
    private static BlockState omni$embeddedState(ClientLevel level, BlockPos pos) {
        // The replacement covers every method of the drag client, and require = 0 keeps loading
        // when no such call exists.
        return ChairLeverDrag.state(level, pos);
    }

    /**
     * A matched lever counts as a normal block during start and tick. Other levers get the
     * original check.
     */
    @Redirect(method = {"start", "tick"}, at = @At(value = "INVOKE", target = "Lprime/analogleverdrag/util/WorldContextUtil;isNormalMinecraftBlock(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z"), require = 0)
    private static boolean omni$embeddedWorld(Level level, BlockPos pos, BlockState state) {
        // The || short-circuits, so the original check never runs for a matched lever.
        return ChairLeverDrag.matches(level, pos) || ChairLeverDrag.originalWorld(level, pos, state);
    }

    // the signal goes through our own send when it accepts it
    @Inject(method = "sendSignalUpdate", at = @At("HEAD"), cancellable = true, require = 0)
    private static void omni$signal(Minecraft minecraft, CallbackInfo ci) {
        // The original send is cancelled only if the lever matches and ChairLeverDrag accepts the
        // signal; if it refuses, the normal packet is still sent.
        if (ChairLeverDrag.matches(minecraft.level, activePos) && ChairLeverDrag.send(signal)) {
            // Cancelling at HEAD skips the whole original method, so the drag client sends nothing
            // of its own for this signal.
            ci.cancel();
        }
    }

    // drag state is not sent for matched levers
    @Inject(method = "sendDragState", at = @At("HEAD"), cancellable = true, require = 0)
    private static void omni$session(boolean active, CallbackInfo ci) {
        // The level is read from the global client instance because this method gets no Minecraft
        // argument.
        if (ChairLeverDrag.matches(Minecraft.getInstance().level, activePos)) {
            // The active flag is not checked, so both the start and the end of a drag stay off the
            // network for a matched lever.
            ci.cancel();
        }
    }
}
