package dev.dratebex.mixin;

import dev.dratebex.region.NativeClipPatch;
import dev.dratebex.region.PhotonTemporalPatch;

import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(
	targets = "net.irisshaders.iris.gl.shader.ShaderWorkarounds",
	remap = false
)
abstract class NativeClipIrisSourceMixin {
	/**
	 * Only fragment shader sources are patched. Other stages pass through unchanged, checked by
	 * asking GL for the shader type. Photon's temporal patch goes first, before the clip patch
	 * renames main.
	 */
	@ModifyVariable(method = "safeShaderSource", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
	private static CharSequence omni$source(
		CharSequence source, int shader, CharSequence original
	) {
		return GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE) == GL20.GL_FRAGMENT_SHADER
			? NativeClipPatch.apply(PhotonTemporalPatch.apply(source.toString())) : source;
	}
}
