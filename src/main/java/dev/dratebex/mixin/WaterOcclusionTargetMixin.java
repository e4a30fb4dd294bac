/*
 * Around the targeted renderer's preRenderTranslucent, saves and then restores the GL and
 * RenderSystem state, but only while DisplayRenderer.active() or PartitionRenderer.normalPass() is
 * true. The HEAD injection reads the draw and read framebuffers, viewport, shader, shader color,
 * depth test and mask, culling, cull-face mode and depth clamp into a closure kept in
 * omni$restore. The RETURN injection takes that closure, clears the field and runs it. Outside
 * those passes the field stays null, so nothing is restored.
 */
package dev.dratebex.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dratebex.client.DisplayRenderer;
import dev.dratebex.client.PartitionRenderer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Restores the framebuffers and render state changed by preRenderTranslucent during an DrateBex pass. */
@Mixin(targets = "dev.ryanhcode.sable.render.water_occlusion.WaterOcclusionRenderer", remap = false)
public abstract class WaterOcclusionTargetMixin {
    /**
     * Built at HEAD and used at RETURN of the same call; null when no restore is due.
     */
    @Unique private Runnable omni$restore;

    @Inject(method = "preRenderTranslucent", at = @At("HEAD"))
    private void omni$restoreNestedTarget(Matrix4f p, Matrix4f m, CallbackInfo ci) {
        // Cleared first so a closure from an earlier call that never reached RETURN is not
        // replayed over unrelated state.
        omni$restore = null;
        // Only DrateBex passes are restored; ordinary rendering leaves the target's own state
        // untouched.
        if (!DisplayRenderer.active() && !PartitionRenderer.normalPass()) return;
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4]; GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        ShaderInstance shader = RenderSystem.getShader();
        // Cloned so the saved values stay as they were at HEAD, even if the returned array is
        // written to later.
        float[] color = RenderSystem.getShaderColor().clone();
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        int cullFace = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        boolean depthClamp = GL11.glIsEnabled(GL32.GL_DEPTH_CLAMP);
        omni$restore = () -> {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw); GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            // If the shader was null at HEAD, the shader that is current after the call stays in
            // place.
            if (shader != null) RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.depthMask(mask); if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            GL11.glCullFace(cullFace);
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (depthClamp) GL11.glEnable(GL32.GL_DEPTH_CLAMP); else GL11.glDisable(GL32.GL_DEPTH_CLAMP);
        };
    }
    @Inject(method = "preRenderTranslucent", at = @At("RETURN"))
    private void omni$restoreTarget(Matrix4f p, Matrix4f m, CallbackInfo ci) {
        // The field is cleared before the closure runs, so each saved state is applied at most
        // once.
        var restore = omni$restore; omni$restore = null; if (restore != null) restore.run();
    }
}
