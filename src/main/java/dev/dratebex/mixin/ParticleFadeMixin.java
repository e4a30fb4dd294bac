package dev.dratebex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dratebex.client.ParticleVisibility;

import net.minecraft.client.Camera;
import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fades particles from vehicles while a display view is active, by their alpha for each draw.
 */
@Mixin(targets = "net.minecraft.client.particle.ParticleEngine", remap = false)
abstract class ParticleFadeMixin {
    /**
     * Wraps each particle's render call inside ParticleEngine.render, so the factor is taken per
     * particle on every draw.
     */
    @WrapOperation(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/particle/Particle;render(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lnet/minecraft/client/Camera;F)V"
            )
    )
    private void omni$fade(Particle particle, VertexConsumer buffer, Camera camera, float partialTick, Operation<Void> original) {
        // The alpha is put back after the draw, so the fade never compounds from frame to frame;
        // a factor of 1 leaves the draw as it was.
        ParticleAlphaAccessor access = (ParticleAlphaAccessor) particle;
        float alpha = access.omni$alpha();
        // For example, alpha 0.8 with a factor of 0.5 draws at 0.4.
        access.omni$alpha(alpha * ParticleVisibility.factor(particle));
        try {
            original.call(particle, buffer, camera, partialTick);
        } finally {
            // Runs even when the draw throws, so the particle never keeps the faded alpha.
            access.omni$alpha(alpha);
        }
    }
}
