/*
 * Wraps each block entity render and picks one of four paths. A non-ordinary `MozangView` mode, a
 * retained entity during a clip frame, or a related entity with no scope already open each flush
 * pending batched geometry before and after the original render. That way only this entity's
 * vertices are drawn under the scope opened around it. Anything else, including any case without a
 * flushable `BufferSource`, renders unchanged.
 */
package dev.dratebex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.dratebex.client.MozangView;
import dev.dratebex.client.NativeClipRuntime;
import dev.dratebex.region.BoundModelRules;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

// block entity renders that need clipping are flushed separately and drawn inside the
// matching NativeClipRuntime scope
@Mixin(value = BlockEntityRenderDispatcher.class, remap = false)
abstract class NativeClipBlockEntityMixin {
    @WrapMethod(method = "render")
    private void omni$draw(BlockEntity entity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, Operation<Void> original) {
        BoundModelRules.Mode mozangMode = MozangView.mode(entity);
        // Only a `BufferSource` can be flushed, so a non-ordinary mode with another buffer type
        // falls through to the later checks.
        if (mozangMode != BoundModelRules.Mode.ORDINARY
                && bufferSource instanceof MultiBufferSource.BufferSource buffers) {
            // Flushing first keeps earlier geometry out of the scopes opened next.
            buffers.endBatch();
            // Resources close in reverse order, so the model-view scope closes before the clip
            // scope.
            try (NativeClipRuntime.Scope ignored = NativeClipRuntime.scope(true);
                    NativeClipRuntime.ModelViewScope ignoredModelView = MozangView.scope(mozangMode)) {
                original.call(entity, partialTicks, poseStack, bufferSource);
                // This flush draws the entity's geometry while both scopes are still open.
                buffers.endBatch();
            }
        } else if (NativeClipRuntime.frame()
                && NativeClipRuntime.retained(entity)
                && bufferSource instanceof MultiBufferSource.BufferSource buffers) {
            buffers.endBatch();
            // Retained entities render under `preserve()` instead of a new clip scope.
            try (NativeClipRuntime.Preserve ignored = NativeClipRuntime.preserve()) {
                original.call(entity, partialTicks, poseStack, bufferSource);
                buffers.endBatch();
            }
        } else if (NativeClipRuntime.frame()
                && !NativeClipRuntime.scoped()
                && NativeClipRuntime.related(entity)) {
            if (bufferSource instanceof MultiBufferSource.BufferSource buffers) {
                buffers.endBatch();
                try (NativeClipRuntime.Scope ignored = NativeClipRuntime.scope(true)) {
                    original.call(entity, partialTicks, poseStack, bufferSource);
                    buffers.endBatch();
                }
            } else {
                // Without a flushable buffer, the related entity renders with no scope.
                original.call(entity, partialTicks, poseStack, bufferSource);
            }
        } else {
            original.call(entity, partialTicks, poseStack, bufferSource);
        }
    }
}
