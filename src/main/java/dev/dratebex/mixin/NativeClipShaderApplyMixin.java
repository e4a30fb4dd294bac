/*
 * Passes the GL program current at the end of ShaderInstance.apply to NativeClipRuntime.bind, so
 * vanilla shader applies reach the runtime the same way other pipelines' binds do.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.NativeClipRuntime;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ShaderInstance.class, remap = false)
abstract class NativeClipShaderApplyMixin {
	@Inject(method = "apply", at = @At("RETURN"))
	private void omni$apply(CallbackInfo task) {
		NativeClipRuntime.bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
	}
}
