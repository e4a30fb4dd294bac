/*
 * Whenever NeoForge is asked to refresh a block entity's model data, the hologram renderer is told
 * that this block's position changed.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.HologramRenderer;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.model.data.ModelDataManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ModelDataManager.class, remap = false)
public abstract class HologramModelDataMixin {
    @Inject(method = "requestRefresh", at = @At("HEAD"))
    private void omni$modelChanged(BlockEntity blockEntity, CallbackInfo callback) {
        // A null block entity is ignored; the original refresh always runs afterwards because this
        // hook never cancels.
        if (blockEntity != null) {
            HologramRenderer.changed(blockEntity.getLevel(), blockEntity.getBlockPos());
        }
    }
}
