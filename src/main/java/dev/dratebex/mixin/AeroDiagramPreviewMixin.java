/*
 * Wraps the static `draw` method of the diagram screen so that each call runs inside a
 * `DiagramPreviewScope`, which is closed when the draw returns or throws.
 */
package dev.dratebex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.dratebex.client.DiagramPreviewScope;
import dev.ryanhcode.sable.sublevel.SubLevel;

import foundry.veil.api.client.render.framebuffer.AdvancedFbo;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

// keeps a preview scope open for the whole diagram draw
@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.content.entities.diagram.screen.DiagramScreen", remap = false)
public abstract class AeroDiagramPreviewMixin {
    @WrapMethod(method = "draw", require = 0)
    private static void omni$preview(SubLevel subLevel, float partialTicks, Quaternionf overallRotation, Matrix4f transform, Vector3d center, float pitchGap, float alpha, AdvancedFbo mainTarget, AdvancedFbo depthSpace, AdvancedFbo colorSpace, float despawnAlpha, float offset, int width, int height, Operation<Void> original) {
        // Try-with-resources closes the scope even when the original draw throws, so the scope
        // never outlives this call.
        try (DiagramPreviewScope scope = new DiagramPreviewScope()) {
            // All fourteen arguments pass through unchanged; only the surrounding scope differs
            // from a plain call.
            original.call(subLevel, partialTicks, overallRotation, transform, center, pitchGap, alpha, mainTarget, depthSpace, colorSpace, despawnAlpha, offset, width, height);
        }
    }
}
