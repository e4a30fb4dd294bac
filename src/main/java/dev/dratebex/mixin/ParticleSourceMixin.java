/*
 * Gives every particle a source UUID and an anchor block position exposed through ParticleSource,
 * and reports each new particle with its spawn coordinates to ParticleVisibility once construction
 * finishes.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.ParticleSource;
import dev.dratebex.client.ParticleVisibility;

import java.util.UUID;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Particle.class, remap = false, priority = 1000)
abstract class ParticleSourceMixin implements ParticleSource {
    @Shadow
    protected double x;
    @Shadow
    protected double y;
    @Shadow
    protected double z;
    @Unique
    private UUID omni$source;
    /**
     * Both stay null until omni$source(UUID, BlockPos) sets them together.
     */
    @Unique
    private BlockPos omni$anchor;

    @Override
    public UUID omni$source() {
        return omni$source;
    }

    @Override
    public BlockPos omni$anchor() {
        return omni$anchor;
    }

    @Override
    public void omni$source(UUID source, BlockPos anchor) {
        omni$source = source;
        omni$anchor = anchor;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void omni$capture(CallbackInfo callback) {
        // At the return of Particle's own constructor the shadowed x, y and z hold the start
        // position, though subclass constructors have not run yet.
        ParticleVisibility.capture((Particle) (Object) this, x, y, z);
    }
}
