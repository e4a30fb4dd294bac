/*
 * Hands the GL program current just after an Iris ExtendedShader's apply returns to
 * NativeClipRuntime.bind. @Pseudo and require = 0 let the hook load, and be skipped, when that
 * class or method is absent.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.NativeClipRuntime;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
	targets = "net.irisshaders.iris.pipeline.programs.ExtendedShader",
	remap = false
)
abstract class NativeClipIrisApplyMixin {
	@Inject(method = "apply", at = @At("RETURN"), require = 0)
	private void omni$apply(CallbackInfo task) {
		NativeClipRuntime.bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
	}
}
