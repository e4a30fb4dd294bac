// Stand-in for Minecraft's BlockRenderDispatcher (not served here): only what the mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, ignored -> new BakedModel() {
        });
    }

    /**
     * Empty here: nothing is drawn, unlike Minecraft, which renders the state's model.
     */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight,
            int packedOverlay) {
    }
}
