/*
 * Calls VoxyTrajectoryDepth.capture with the pipeline and its viewport after Voxy's
 * AbstractRenderPipeline.runPipeline returns. @Coerce lets the viewport be taken as a plain
 * Object, and @Pseudo with require = 0 lets the hook be skipped when Voxy is absent.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.VoxyTrajectoryDepth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
	targets = "me.cortex.voxy.client.core.AbstractRenderPipeline",
	remap = false
)
public abstract class VoxyTrajectoryDepthMixin {
	@Inject(
		method =
			"runPipeline(Lme/cortex/voxy/client/core/rendering/Viewport;III)V",
		at = @At("RETURN"),
		require = 0
	)
	private void omni$depth(
		@Coerce Object viewport,
		int x, int y, int z,
		CallbackInfo task
	) {
		VoxyTrajectoryDepth.capture(this, viewport);
	}
}
