// Stand-in for Sable's SubLevelRenderDispatcher (not served here): only what the mod calls.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface SubLevelRenderDispatcher {
    interface BlockEntityRenderer {
        BlockEntityRenderDispatcher getBlockEntityRenderDispatcher();

        void renderSingleBE(BlockEntity blockEntity, PoseStack poseStack, float partialTick,
                            double cameraX, double cameraY, double cameraZ);
    }
}
