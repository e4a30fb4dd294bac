/*
 * While the partition renderer reports a normal pass, Flywheel's visualization manager reports no
 * support and returns no manager, so callers see visualization as unavailable for that pass.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.PartitionRenderer;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl", remap = false)
public abstract class PartitionFlywheelMixin {
    @Inject(method = "supportsVisualization", at = @At("HEAD"), cancellable = true)
    private static void omni$fallback(LevelAccessor level, CallbackInfoReturnable<Boolean> callback) {
        // Returning false at the head skips the real support check entirely.
        if (PartitionRenderer.normalPass()) callback.setReturnValue(false);
    }

    @Inject(method = "get", at = @At("HEAD"), cancellable = true)
    private static void omni$normalScene(
            LevelAccessor level,
            CallbackInfoReturnable<Object> callback
    ) {
        // A null result replaces the manager lookup for any level during that pass.
        if (PartitionRenderer.normalPass()) callback.setReturnValue(null);
    }
}
