/*
 * Wraps only the `renderMiniatureStructure` call inside the attitude display renderer's `render`
 * method, so a `FlightProjectorScope` exists for exactly that call and is closed afterwards, even
 * if it throws. The rest of `render` runs outside the scope. All arguments reach the original call
 * unchanged.
 */
package dev.dratebex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dratebex.client.FlightProjectorScope;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

// keeps a projector scope open around the miniature structure render
@Pseudo
@Mixin(targets = "ace.flight.neoforge.client.AttitudeDisplaySubLevelWorldRenderer", remap = false)
abstract class FlightProjectorPreviewMixin {
    @WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Lace/flight/neoforge/client/AttitudeDisplaySubLevelWorldRenderer;renderMiniatureStructure(Ljava/util/List;Lace/flight/neoforge/client/AttitudeDisplaySubLevelWorldRenderer$HologramTransform;FLorg/joml/Matrix4f;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;Lorg/joml/Matrix4f;D)V"), require = 0)
    private static void omni$preview(List<?> frames, @Coerce Object hologramTransform, float protrusion, Matrix4f projectorPose, MultiBufferSource.BufferSource source, Matrix4f cameraPose, double farthest, Operation<Void> original) {
        // Try-with-resources closes the scope on both normal return and exception.
        try (FlightProjectorScope scope = new FlightProjectorScope()) {
            original.call(frames, hologramTransform, protrusion, projectorPose, source, cameraPose, farthest);
        }
    }
}
