/*
 * Intercepts block entity rendering at the dispatcher so any block entity the attachment logic
 * marks as hidden is not drawn.
 */
package dev.dratebex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dratebex.client.Attachments;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BlockEntityRenderDispatcher.class, remap = false)
public abstract class BlockEntityVisibilityMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void omni$hide(
            BlockEntity blockEntity,
            float partialTick,
            PoseStack pose,
            MultiBufferSource buffers,
            CallbackInfo call
    ) {
        // Cancelling at the head skips the whole dispatcher call for that block entity, not just
        // the drawing part.
        if (Attachments.hide(blockEntity)) call.cancel();
    }
}
