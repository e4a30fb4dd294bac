// Stand-in for Minecraft's ModelBlockRenderer (not served here): only what the mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Draws nothing: baked models carry no quads here. */
public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay) {
    }

    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay, ModelData data, RenderType type) {
    }
}
