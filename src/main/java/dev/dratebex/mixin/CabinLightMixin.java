/*
 * Replaces the block-state light emission query: the block's normal emission is computed first and
 * handed to `CabinLighting`, whose result becomes the final value.
 */
package dev.dratebex.mixin;

import dev.dratebex.CabinLighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

// lets CabinLighting adjust the block's own light emission
@Mixin(value = BlockBehaviour.BlockStateBase.class, remap = false)
public abstract class CabinLightMixin {
    /**
     * Declared public with the target's exact signature, so Mixin overwrites the original method
     * with this body.
     */
    public int getLightEmission(BlockGetter level, BlockPos pos) {
        BlockState state = (BlockState) (Object) this;
        // The block's own value is passed as the fallback.
        int fallback = state.getBlock().getLightEmission(state, level, pos);
        return CabinLighting.emission(state, level, pos, fallback);
    }
}
