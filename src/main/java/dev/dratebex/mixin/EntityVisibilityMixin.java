/*
 * Intercepts entity rendering at the dispatcher so any entity the attachment logic marks as hidden
 * is not drawn.
 */
package dev.dratebex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dratebex.client.Attachments;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityRenderDispatcher.class, remap = false)
public abstract class EntityVisibilityMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void omni$hide(
            Entity entity,
            double x,
            double y,
            double z,
            float yaw,
            float tick,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            CallbackInfo call
    ) {
        // Cancelling at the head skips the entire dispatcher render for that entity, whatever its
        // position, yaw or light values.
        if (Attachments.hide(entity)) call.cancel();
    }
}
