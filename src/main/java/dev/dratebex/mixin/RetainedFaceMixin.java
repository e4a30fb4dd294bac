/*
 * Makes Block.shouldRenderFace return true for any face that RetainedMeshFaces.expose accepts for
 * that position and direction. All other faces keep the normal culling decision.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.RetainedMeshFaces;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Block.class, remap = false)
public abstract class RetainedFaceMixin {
	@Inject(
		method = "shouldRenderFace",
		at = @At("HEAD"),
		cancellable = true
	)
	private static void omni$retain(
		BlockState state,
		BlockGetter level,
		BlockPos position,
		Direction direction,
		BlockPos neighbor,
		CallbackInfoReturnable<Boolean> result
	) {
		// A false answer does not cancel, so this hook can only add faces, never hide one.
		if (RetainedMeshFaces.expose(position, direction))
			result.setReturnValue(true);
	}
}
