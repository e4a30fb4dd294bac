// Stand-in for Create's NixieTubeRenderer (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.nixieTube;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/** Draws nothing here: rendering is joined, not run. */
public class NixieTubeRenderer extends SafeBlockEntityRenderer<NixieTubeBlockEntity> {
    public NixieTubeRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(NixieTubeBlockEntity blockEntity, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }
}
