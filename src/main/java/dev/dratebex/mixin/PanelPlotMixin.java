/*
 * Ties the mod's panel data to the save and load of Sable server level plots, giving PanelStore
 * the tag the plot writes and the tag it reads.
 */
package dev.dratebex.mixin;

import dev.dratebex.PanelStore;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerLevelPlot.class, remap = false)
public abstract class PanelPlotMixin {
    @Inject(method = "save()Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"))
    private void omni$savePanels(CallbackInfoReturnable<CompoundTag> callback) {
        // PanelStore receives the very tag object the plot returns, so anything it writes goes out
        // with the plot's own save.
        PanelStore.savePlot((ServerLevelPlot) (Object) this, callback.getReturnValue());
    }

    @Inject(method = "load(Lnet/minecraft/nbt/CompoundTag;)V", at = @At("RETURN"))
    private void omni$loadPanels(CompoundTag tag, CallbackInfo callback) {
        // Runs after the plot has loaded its own data, with the same tag.
        PanelStore.loadPlot((ServerLevelPlot) (Object) this, tag);
    }
}
