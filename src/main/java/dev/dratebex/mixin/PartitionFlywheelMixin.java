package dev.dratebex.mixin;

import dev.dratebex.client.DisplayRenderer;
import dev.dratebex.client.PartitionRenderer;
import dev.dratebex.client.VisualRemovalScope;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
	targets = "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl",
	remap = false
)
public abstract class PartitionFlywheelMixin {
	/**
	 * The condition matches the one in get below; keep both in sync so support and manager lookups
	 * agree.
	 */
	@Inject(method = "supportsVisualization", at = @At("HEAD"), cancellable = true)
	private static void omni$fallback(
		LevelAccessor level,
		CallbackInfoReturnable<Boolean> result
	) {
		// During a normal pass or display render, report no Flywheel support
		// unless a visual is being removed.
		if (
			(
				PartitionRenderer.normalPass()
					|| DisplayRenderer.renderEngaged()
			)
				&& !VisualRemovalScope.active()
		)
			result.setReturnValue(false);
	}

	@Inject(method = "get", at = @At("HEAD"), cancellable = true)
	private static void omni$normalScene(
		LevelAccessor level,
		CallbackInfoReturnable<Object> result
	) {
		// Hide the manager in the same passes; visual removal still gets it.
		if (
			(
				PartitionRenderer.normalPass()
					|| DisplayRenderer.renderEngaged()
			)
				&& !VisualRemovalScope.active()
		)
			result.setReturnValue(null);
	}
}
