/*
 * Accessor pair that reads and writes a particle's alpha field through one overloaded omni$alpha
 * name.
 */
package dev.dratebex.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Particle.class, remap = false)
public interface ParticleAlphaAccessor {
    @Accessor("alpha")
    float omni$alpha();

    @Accessor("alpha")
    void omni$alpha(float value);
}
