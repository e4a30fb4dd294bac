package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws one block's baked model at the pose's origin, tinted by its block colour and with its
 * model data, into the entity render types matching its chunk layers.
 */
final class HighlightModels {
    /**
     * Uses whatever block entity the level holds at pos, which may be null.
     */
    static void render(BlockAndTintGetter level, BlockPos pos, BlockState state, PoseStack stack,
                       MultiBufferSource buffers, int light) {
        render(level, pos, state, level.getBlockEntity(pos), stack, buffers, light);
    }

    /** The block entity is passed in where the level does not hold it, as on contraptions. */
    static void render(BlockAndTintGetter level, BlockPos pos, BlockState state, BlockEntity entity,
                       PoseStack stack, MultiBufferSource buffers, int light) {
        Minecraft minecraft = Minecraft.getInstance();
        BlockRenderDispatcher dispatcher = minecraft.getBlockRenderer();
        BakedModel model = dispatcher.getBlockModel(state);
        // Cached per level and position by HologramRenderer until the state changes or the entry
        // is dropped.
        ModelData data = HologramRenderer.modelData(level, pos, state, model, entity);
        // -1 (no colour handler) gives white, which leaves the tinted quads as they are.
        int color = minecraft.getBlockColors().getColor(state, level, pos, 0);
        // The alpha byte is ignored. For example, 0x48B518 gives red 72/255 ≈ 0.282.
        float red = (color >> 16 & 255) / 255f, green = (color >> 8 & 255) / 255f, blue = (color & 255) / 255f;
        // Seeding from the position keeps the chosen render types stable for the same block across
        // frames.
        for (RenderType type : model.getRenderTypes(state, RandomSource.create(state.getSeed(pos)), data))
            dispatcher.getModelRenderer().renderModel(stack.last(),
                    buffers.getBuffer(RenderTypeHelper.getEntityRenderType(type, false)), state, model,
                    red, green, blue, light, OverlayTexture.NO_OVERLAY, data, type);
    }
}
