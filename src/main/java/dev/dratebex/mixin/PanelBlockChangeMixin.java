/*
 * Reacts after LevelChunk.setBlockState returns, using the returned previous state against the new
 * one. Cabin lighting is told of every call. On the client, a real change also notifies the cabin
 * contents and hologram caches. The level's screen topology cache is invalidated when the old or
 * new state is a screen, or the position has a nonzero panel mask. PanelStore is told only when
 * the block itself, not just its properties, changed.
 */
package dev.dratebex.mixin;

import dev.dratebex.CabinLighting;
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
		BlockPos position, BlockState state, boolean moving,
		CallbackInfoReturnable<BlockState> result
	) {
		// The returned value is the state before the call. A null value makes every check below
		// except the lighting call skip.
		BlockState previous = result.getReturnValue();
		Level level = ((LevelChunk) (Object) this).getLevel();
		// Runs before the null and equality checks, so lighting also sees calls where nothing was
		// replaced.
		CabinLighting.blockChanged(level, position, previous, state);
		if (previous != null && previous != state && level.isClientSide) {
			CabinContentsCache.changed(level, position);
			HologramRenderer.changed(level, position);
		}
		// Compares state objects by reference. The panel mask is read after the new state is in
		// place.
		if (previous != null && previous != state && (
			DrateBex.isScreen(previous)
				|| DrateBex.isScreen(state)
				|| PanelStore.mask(((LevelChunk) (Object) this).getLevel(), position) != 0
		))
			ScreenTopologyCache.invalidate(((LevelChunk) (Object) this).getLevel());
		// Uses block identity, so a change only to the same block's properties (for example, its
		// facing) does not reach PanelStore.
		if (previous != null && !previous.is(state.getBlock()))
			PanelStore.blockChanged(((LevelChunk) (Object) this).getLevel(), position);
	}
}
