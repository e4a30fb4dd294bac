/*
 * Hooks the block light engine so `CabinLighting` can influence propagation. At the start of each
 * node check, the packed position is unpacked and `CabinLighting` is asked whether it must be
 * refreshed; if so, a full decrease is queued. At the start of each increase propagation,
 * `CabinLighting` may rewrite the queued entry using the source block's state, the level, its
 * position and the light level.
 */
package dev.dratebex.mixin;

import dev.dratebex.CabinLighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.level.lighting.BlockLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BlockLightEngine.class, remap = false)
public abstract class DirectionalCabinLightMixin extends LightEngine<BlockLightSectionStorage.BlockDataLayerStorageMap, BlockLightSectionStorage> {

    /**
     * Exists only so the mixin can extend `LightEngine` and reach its protected `chunkSource`,
     * `getState` and `enqueueDecrease`.
     */
    protected DirectionalCabinLightMixin(LightChunkGetter getter, BlockLightSectionStorage storage) {
        super(getter, storage);
    }

    // positions flagged by CabinLighting get a full decrease queued so their light is recomputed
    @Inject(method = "checkNode", at = @At("HEAD"))
    private void omni$refresh(long pos, CallbackInfo ci) {
        // `takeRefresh` is asked on every node check, before the engine's own handling of that
        // node.
        if (CabinLighting.takeRefresh(this.chunkSource.getLevel(), BlockPos.of(pos))) {
            // 15 is the highest block light level, so the decrease clears whatever the position
            // spread before it is recomputed.
            this.enqueueDecrease(pos, QueueEntry.decreaseAllDirections(15));
        }
    }

    // lets CabinLighting adjust the propagation entry of the source position
    @ModifyVariable(method = "propagateIncrease", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private long omni$front(long packed, long sourcePos, long targetPos, int lightLevel) {
        // `ordinal = 1` selects the second long argument; the value returned here replaces it
        // before the method body runs.
        BlockPos pos = BlockPos.of(sourcePos);
        // The source block's state is read through the engine, so `CabinLighting` sees the block
        // that is emitting.
        return CabinLighting.direct(packed, this.getState(pos), this.chunkSource.getLevel(), pos, lightLevel);
    }
}
