/*
 * Hooks the nixie tube renderer's renderSafe in two places. At its head, each tube about to be
 * drawn is reported to CabinInstruments.mark. Inside it, every call to Entity.getEyePosition is
 * replaced by CabinInstruments.eye, which also receives the tube being drawn, so the eye can
 * differ from one tube to the next.
 */
package dev.dratebex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlockEntity;

import dev.dratebex.client.CabinInstruments;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells CabinInstruments which nixie tubes the scene drew, and gives the tube renderer the viewer's eye in plot space. */
@Mixin(targets = "com.simibubi.create.content.redstone.nixieTube.NixieTubeRenderer", remap = false)
public abstract class CabinInstrumentsMixin {
    /**
     * HEAD injection runs before any of renderSafe's body, so a tube is marked even when the
     * renderer later returns without drawing anything.
     */
    @Inject(method = "renderSafe(Lcom/simibubi/create/content/redstone/nixieTube/NixieTubeBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V", at = @At("HEAD"))
    private void omni$mark(NixieTubeBlockEntity nixie, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay, CallbackInfo call) {
        CabinInstruments.mark(nixie);
    }

    // require = 0: a tube renderer that reads no eye has nothing to wrap.
    @WrapOperation(method = "renderSafe(Lcom/simibubi/create/content/redstone/nixieTube/NixieTubeBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getEyePosition(F)Lnet/minecraft/world/phys/Vec3;"), require = 0)
    private Vec3 omni$eye(Entity entity, float partialTick, Operation<Vec3> original, @Local(argsOnly = true) NixieTubeBlockEntity nixie) {
        // The wrapped lookup is never called: the eye comes only from CabinInstruments.eye. The
        // tube is taken from renderSafe's own arguments through @Local(argsOnly = true).
        return CabinInstruments.eye(nixie, entity, partialTick);
    }
}
