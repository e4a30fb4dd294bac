/*
 * Optional hook into an async-particles GPU behaviour class that stops particles tied to vehicles
 * from taking its fast render path, keeping them on the ordinary one.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.ParticleVisibility;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.TextureSheetParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "neoforge.fun.qu_an.minecraft.asyncparticles.client.core.particle.gpu_acceleration.GpuParticleBehavior", remap = false)
abstract class AsyncParticleGpuMixin {
    @Inject(method = "canRenderFast(Lnet/minecraft/client/particle/Particle;)Z",
            at = @At("HEAD"), cancellable = true)
    private void omni$particle(Particle particle, CallbackInfoReturnable<Boolean> callback) {
        // Only vehicle particles are forced to false; all others keep the original answer.
        if (ParticleVisibility.vehicleParticle(particle)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(
            method = "canRenderFast(Lnet/minecraft/client/particle/TextureSheetParticle;)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void omni$sheet(TextureSheetParticle particle, CallbackInfoReturnable<Boolean> callback) {
        // Same rule for the texture-sheet overload, since either overload may be called.
        if (ParticleVisibility.vehicleParticle(particle)) {
            callback.setReturnValue(false);
        }
    }

}
