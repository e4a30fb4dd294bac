// Stand-in for Minecraft's BlockEntityRenderDispatcher (not served here): only what the mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Creates each type's renderer from its registered provider on first use. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        return (BlockEntityRenderer<E>) renderers.computeIfAbsent(type, key -> {
            BlockEntityRendererProvider<?> provider = BlockEntityRenderers.provider(key);
            return provider == null ? null : provider.create(new BlockEntityRendererProvider.Context());
        });
    }

    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) return;
        // A block entity without a level is drawn at full brightness here; Minecraft skips it, and
        // also skips renderers whose range check fails.
        int light = blockEntity.getLevel() == null ? LightTexture.FULL_BRIGHT
                : LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos());
        renderer.render(blockEntity, partialTick, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
    }
}
