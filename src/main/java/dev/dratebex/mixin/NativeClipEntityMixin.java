/*
 * Gives an entity with NativeClipRuntime.related(entity) true its own draw under scope(true)
 * during a clip frame. This happens only when no scope is already open and the buffers are a
 * flushable BufferSource. Pending geometry is flushed before the scope opens, and the entity's
 * geometry is flushed before it closes. In every other case the call passes through unchanged.
 */
package dev.dratebex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.dratebex.client.NativeClipRuntime;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = EntityRenderDispatcher.class, remap = false)
abstract class NativeClipEntityMixin {
	@WrapMethod(method = "render")
	private void omni$draw(
		Entity entity, double cameraX, double cameraY, double cameraZ, float yaw,
		float partialTick, PoseStack pose, MultiBufferSource buffers, int light, Operation<Void> original
	) {
		// Skipping when scoped() is true avoids opening a second scope inside one that a
		// dispatcher pass has already set.
		if (!NativeClipRuntime.frame() || NativeClipRuntime.scoped() || !NativeClipRuntime.related(entity)) {
			original.call(
				entity, cameraX, cameraY, cameraZ, yaw, partialTick, pose, buffers, light
			);
			return;
		}
		// Only a BufferSource offers endBatch, so any other buffer source renders unscoped rather
		// than mixing batches across states.
		if (!(buffers instanceof MultiBufferSource.BufferSource source)) {
			original.call(
				entity, cameraX, cameraY, cameraZ, yaw, partialTick, pose, buffers, light
			);
			return;
		}
		source.endBatch();
		try (NativeClipRuntime.Scope ignored = NativeClipRuntime.scope(true)) {
			original.call(
				entity, cameraX, cameraY, cameraZ, yaw, partialTick, pose, buffers, light
			);
			source.endBatch();
		}
	}
}
