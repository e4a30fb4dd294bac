/*
 * Reports the GL program current just after an Iris Program's use returns to both
 * NativeClipRuntime.bind and PhotonTemporalRuntime.bind. @Pseudo and require = 0 let it be skipped
 * when the target is absent.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.NativeClipRuntime;
import dev.dratebex.client.PhotonTemporalRuntime;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
	targets = "net.irisshaders.iris.gl.program.Program",
	remap = false
)
abstract class NativeClipIrisProgramMixin {
	@Inject(method = "use", at = @At("RETURN"), require = 0)
	private void omni$use(CallbackInfo task) {
		// Reading the id back from GL gives both runtimes the program that is actually bound, and
		// the same id for each.
		int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		NativeClipRuntime.bind(program);
		PhotonTemporalRuntime.bind(program);
	}
}
