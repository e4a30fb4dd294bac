package dev.dratebex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dratebex.client.PartitionRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// hands the frame's world render to PartitionRenderer, which runs it once inside the cabin view's
// scene setup
@Mixin(value = GameRenderer.class, remap = false)
abstract class PartitionWorldMixin {
    /**
     * Only the LevelRenderer.renderLevel call inside renderLevel is wrapped; the original call is
     * passed on as the world render that PartitionRenderer may run exactly once per frame.
     */
    @WrapOperation(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;ZLnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V"))
    private void omni$scenes(LevelRenderer levelRenderer, DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f modelView, Matrix4f projection, Operation<Void> original) {
        // The original render is not called here. Whether and when the world is drawn this frame
        // rests entirely with renderScenes, which receives every argument unchanged.
        PartitionRenderer.renderScenes(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, modelView, projection, original);
    }
}
