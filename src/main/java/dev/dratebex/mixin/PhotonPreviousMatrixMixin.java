/*
 * Takes over get() on the Iris and Voxy previous-frame matrix uniforms whenever
 * IrisPhotonCompat.viewPair() is true; otherwise the original get runs. The result comes from
 * IrisPhotonCompat.previousMatrix, given this uniform, the parent's current matrix and the stored
 * previous one. The stored matrix is then replaced by a copy of the current one, except in screen
 * views.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.IrisPhotonCompat;

import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
	targets = {
		"net.irisshaders.iris.uniforms.MatrixUniforms$Previous",
		"me.cortex.voxy.client.iris.VoxyUniforms$PreviousMat"
	},
	remap = false
)
public abstract class PhotonPreviousMatrixMixin {
	// The source of the current matrix.
	@Shadow(remap = false) @Final private Supplier<Matrix4fc> parent;
	// The matrix the uniform treats as last frame's, updated by the hook below.
	@Shadow(remap = false) private Matrix4f previous;

	@Inject(method = "get()Lorg/joml/Matrix4fc;", at = @At("HEAD"), cancellable = true)
	private void omni$viewHistory(CallbackInfoReturnable<Matrix4fc> result) {
		if (!IrisPhotonCompat.viewPair())
			return;

		// Read once, so the value passed to previousMatrix and the value stored are the same
		// matrix. Storing a new copy keeps later changes to the parent's matrix out of the
		// history.
		Matrix4fc current = parent.get();
		result.setReturnValue(IrisPhotonCompat.previousMatrix(this, current, previous));
		// Only non-screen views advance the stored previous matrix.
		if (!IrisPhotonCompat.screenView())
			previous = new Matrix4f(current);
	}
}
