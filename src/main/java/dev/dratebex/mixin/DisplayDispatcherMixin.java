/*
 * Filters the sub-level list handed to both Sable render dispatchers, so section layers and
 * after-section passes only draw the sub-levels the display renderer lets through.
 */
package dev.dratebex.mixin;

import dev.dratebex.client.DisplayRenderer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = {
        "dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher",
        "dev.ryanhcode.sable.sublevel.render.dispatcher.FancySubLevelRenderDispatcher"
}, remap = false)
public abstract class DisplayDispatcherMixin {
    @ModifyVariable(
            method = {"renderSectionLayer", "renderAfterSections"},
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private Iterable<ClientSubLevel> omni$filter(Iterable<ClientSubLevel> subLevels) {
        // argsOnly with ordinal 0 picks the first Iterable<ClientSubLevel> parameter; the returned
        // iterable replaces it before the method body runs.
        return DisplayRenderer.visible(subLevels);
    }
}
