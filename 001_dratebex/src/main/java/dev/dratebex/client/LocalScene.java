package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dratebex.mixin.LocalEntityRenderInvoker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The local pass: what belongs to the cabin's own sub-levels drawn again on its own. While its
 * surfaces are drawn, seams and waves go to the wave overlay instead of the caller's buffers.
 */
final class LocalScene {
    private static boolean surfaces;

    static boolean drawingSurfaces() {
        return surfaces;
    }

    /** Panels on member sub-levels, into a buffer source the caller flushes. */
    static void surfaces(RenderLevelStageEvent event, MultiBufferSource source) {
        surfaces = true;
        try {
            PanelRendering.local(event, source);
        } finally {
            surfaces = false;
        }
    }

    /** One entity through LevelRenderer's own renderEntity, with the camera in world space. */
    static void entity(Entity entity, Vec3 camera, float partialTick, PoseStack pose, MultiBufferSource source) {
        ((LocalEntityRenderInvoker) Minecraft.getInstance().levelRenderer).omni$renderLocalEntity(
                entity, camera.x, camera.y, camera.z, partialTick, pose, source);
    }

    /** Ends a pass cut short, so no later frame starts inside it. */
    static void clear() {
        surfaces = false;
    }
}
