/*
 * Hooks both the full-descriptor visual signal setter and its smoothed variant in the lever drag
 * mod's client code. For block entities `ChairLeverDrag` matches, the signal is written into the
 * host chair's strength array, and the lever's own update never runs.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.ChairLeverDrag;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// visual signal updates for a matched lever go to the chair's strength instead
@Pseudo
@Mixin(targets = "prime.analogleverdrag.util.LeverAccess", remap = false)
public abstract class ChairLeverDragAccessMixin {
    /**
     * `require = 0` lets either target be missing without an error; the second name matches any
     * overload.
     */
    @Inject(method = {"setClientVisualSignal(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;I)V", "setClientVisualSignalSmoothly"}, at = @At("HEAD"), cancellable = true, require = 0)
    private static void omni$visual(Level level, BlockPos pos, BlockState state, BlockEntity entity, int signal,
            CallbackInfo ci) {
        if (ChairLeverDrag.matches(entity)) {
            // The slot comes from `ChairLeverDrag.side`, and the signal is clamped to 0..15, so 20
            // becomes 15 and -3 becomes 0.
            ChairLeverDrag.host.chair().strength[ChairLeverDrag.side] = Math.clamp(signal, 0, 15);
            // Cancelling at HEAD skips the whole original setter.
            ci.cancel();
        }
    }
}
