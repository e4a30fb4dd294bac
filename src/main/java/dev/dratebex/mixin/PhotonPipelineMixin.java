/*
 * Optional hook on the Iris rendering pipeline that notifies IrisPhotonCompat just before
 * composite passes render in level rendering, and when the pipeline is destroyed.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.IrisPhotonCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class PhotonPipelineMixin {
    /**
     * The injection point is the CompositeRenderer.renderAll call inside beginLevelRendering, so
     * beforeWorld runs right before that call.
     */
    @Inject(
            method = "beginLevelRendering",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/irisshaders/iris/pipeline/CompositeRenderer;renderAll()V"
            )
    )
    private void omni$history(CallbackInfo callback) {
        IrisPhotonCompat.beforeWorld(this);
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void omni$release(CallbackInfo callback) {
        // At the head of destroy, so IrisPhotonCompat hears of it before the pipeline's own
        // teardown runs.
        IrisPhotonCompat.destroyed(this);
    }
}
