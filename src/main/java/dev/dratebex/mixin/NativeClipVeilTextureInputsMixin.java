/*
 * Redirects the getSamplers() call inside Veil's ShaderTextureCache.uploadTextures. Texture upload
 * then works from the map that PrivateSamplerIsolation.originalSamplers derives from the full
 * sampler map, rather than from the map itself. require = 0 leaves Veil's call in place when the
 * redirect target is not found.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.PrivateSamplerIsolation;

import foundry.veil.api.client.render.shader.program.ShaderUniformCache;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(
	targets = "foundry.veil.impl.client.render.shader.program.ShaderTextureCache",
	remap = false
)
abstract class NativeClipVeilTextureInputsMixin {
	@Redirect(
		method = "uploadTextures",
		at = @At(
			value = "INVOKE",
			target = "Lfoundry/veil/api/client/render/shader/program/ShaderUniformCache;"
				+ "getSamplers()Ljava/util/Map;"
		),
		require = 0
	)
	private Map<String, ShaderUniformCache.Uniform> omni$originalInputs(
		ShaderUniformCache uniforms
	) {
		// The full map is still read from the uniform cache, and only the returned map changes
		// what uploadTextures goes on to use.
		return PrivateSamplerIsolation.originalSamplers(uniforms.getSamplers());
	}
}
