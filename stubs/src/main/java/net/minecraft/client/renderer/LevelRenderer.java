// Stand-in for Minecraft's LevelRenderer (not served here): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.joml.Matrix4f;

public class LevelRenderer {
    private final Frustum frustum = new Frustum();

    /** The packed light at pos: sky light in the high half, block light in the low half. */
    public static int getLightColor(Level level, BlockPos pos) {
        // Unlike the game, ignores emissive blocks and the block's own light emission.
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public Frustum getFrustum() {
        return frustum;
    }

    /** Draws the world (here: nothing). */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
            LightTexture lightTexture, Matrix4f modelView, Matrix4f projection) {
    }

    private void renderEntity(Entity entity, double cameraX, double cameraY, double cameraZ, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource) {
    }
}
