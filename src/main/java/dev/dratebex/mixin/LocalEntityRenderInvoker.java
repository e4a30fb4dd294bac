/*
 * Exposes the level renderer's private entity render method, so other code can draw a single
 * entity with its own camera position, partial tick, pose stack and buffer source.
 */
package dev.dratebex.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = LevelRenderer.class, remap = false)
public interface LocalEntityRenderInvoker {
    @Invoker("renderEntity")
    void omni$renderLocalEntity(Entity entity, double cameraX, double cameraY, double cameraZ, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource);
}
