/*
 * Sends every BlockEntity.setRemoved call through VisualRemovalScope.run, passing it the original
 * method body as a callback to run.
 */
package dev.dratebex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.dratebex.client.VisualRemovalScope;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BlockEntity.class)
public abstract class VisualRemovalMixin {
	@WrapMethod(method = "setRemoved")
	private void omni$removeVisual(Operation<Void> original) {
		VisualRemovalScope.run(original::call);
	}
}
