/*
 * Runs after each chunk block-state write to keep the mod's client caches, screen topology cache
 * and panel store in step with block changes.
 */
package dev.dratebex.mixin;

import dev.dratebex.DrateBex;
import dev.dratebex.PanelStore;
import dev.dratebex.ScreenTopologyCache;
import dev.dratebex.client.CabinContentsCache;
import dev.dratebex.client.HologramRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LevelChunk.class, remap = false)
public abstract class PanelBlockChangeMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void omni$hostChanged(
            BlockPos pos,
            BlockState state,
            boolean moving,
            CallbackInfoReturnable<BlockState> callback
    ) {
        // setBlockState returns the previous state; every branch below treats a null result as no
        // change.
        BlockState replaced = callback.getReturnValue();
        Level level = ((LevelChunk) (Object) this).getLevel();
        // Client-side caches are refreshed for any state change at this position.
        if (replaced != null && replaced != state && level.isClientSide) {
            CabinContentsCache.changed(level, pos);
            HologramRenderer.changed(level, pos);
        }
        // Topology is rebuilt only when a screen block appears or disappears here, or this
        // position carries a nonzero panel mask.
        if (replaced != null && replaced != state && (
                DrateBex.isScreen(replaced)
                        || DrateBex.isScreen(state)
                        || PanelStore.mask(((LevelChunk) (Object) this).getLevel(), pos) != 0
        )) {
            ScreenTopologyCache.invalidate(((LevelChunk) (Object) this).getLevel());
        }
        // Panel data reacts only to a change of block type; a property change on the same block
        // leaves it alone.
        if (replaced != null && !replaced.is(state.getBlock())) {
            PanelStore.blockChanged(((LevelChunk) (Object) this).getLevel(), pos);
        }
    }
}
