/*
 * Passes the GL program current once Sable's SubLevelTextureCache.bind returns to
 * NativeClipRuntime.bind. Unlike the @Pseudo hooks, this one is declared without require = 0.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.NativeClipRuntime;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
	targets = "dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelTextureCache",
	remap = false
)
abstract class NativeClipSableTextureMixin {
	@Inject(method = "bind", at = @At("RETURN"))
	private void omni$bind(CallbackInfo task) {
		NativeClipRuntime.bind(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM));
	}
}
