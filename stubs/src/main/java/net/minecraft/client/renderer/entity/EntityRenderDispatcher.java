// Stand-in for Minecraft's EntityRenderDispatcher (not served here): only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

/** No entity renderers exist here: render draws nothing. */
public class EntityRenderDispatcher {
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw,
            float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
    }
}
