/*
 * Hooks three GlStateManager calls. Fragment shader source is passed through NativeClipPatch
 * before upload. Every program switch is reported to NativeClipRuntime.programChanged. A program
 * being deleted is reported to NativeClipRuntime.forget and PhotonTemporalRuntime.destroyed before
 * GL deletes it.
 */
package dev.dratebex.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

import dev.dratebex.client.NativeClipRuntime;
import dev.dratebex.client.PhotonTemporalRuntime;
import dev.dratebex.region.NativeClipPatch;

import java.util.List;

import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlStateManager.class, remap = false)
abstract class NativeClipShaderMixin {
	@ModifyVariable(
		method = "glShaderSource",
		at = @At("HEAD"),
		argsOnly = true,
		ordinal = 0
	)
	private static List<String> omni$source(
		List<String> source,
		int shader,
		List<String> lines
	) {
		// The shader object's type comes from GL itself, so vertex and other stages are left
		// exactly as passed in.
		if (GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE) != GL20.GL_FRAGMENT_SHADER)
			return source;
		// The pieces are concatenated with no separator, so the patch sees the source exactly as
		// its parts join.
		String value = String.join("", source);
		String rewritten = NativeClipPatch.apply(value);
		// When the patch changes nothing, the caller's original list goes through untouched;
		// otherwise the rewritten source is sent as a single immutable element.
		return value.equals(rewritten) ? source : List.of(rewritten);
	}

	@Inject(method = "_glUseProgram", at = @At("RETURN"))
	private static void omni$program(int program, CallbackInfo task) {
		NativeClipRuntime.programChanged(program);
	}

	/**
	 * Injecting at HEAD lets both runtimes drop their state for the id before the program is gone.
	 */
	@Inject(method = "glDeleteProgram", at = @At("HEAD"))
	private static void omni$delete(int program, CallbackInfo task) {
		NativeClipRuntime.forget(program);
		PhotonTemporalRuntime.destroyed(program);
	}
}
