/*
 * Optional hook on Iris's frame-update notifier that lets IrisPhotonCompat suppress a new-frame
 * notification.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.IrisPhotonCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.FrameUpdateNotifier", remap = false)
public abstract class PhotonFrameMixin {
    @Inject(method = "onNewFrame", at = @At("HEAD"), cancellable = true)
    private void omni$oneFrame(CallbackInfo callback) {
        // When skipFrameUpdate returns true for this notifier, the whole new-frame handling is
        // cancelled before it starts.
        if (IrisPhotonCompat.skipFrameUpdate(this)) callback.cancel();
    }
}
