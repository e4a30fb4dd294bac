/*
 * Passes the GL program current after Veil's ShaderProgramImpl.bindSamplers returns to
 * NativeClipRuntime.bind. @Pseudo and require = 0 let the hook be skipped when Veil or that method
 * is absent.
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
	targets = "foundry.veil.impl.client.render.shader.program.ShaderProgramImpl",
	remap = false
)
abstract class NativeClipVeilSamplerMixin {
	@Inject(method = "bindSamplers", at = @At("RETURN"), require = 0)
	private void omni$bind(CallbackInfo task) {
		NativeClipRuntime.bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
	}
}
