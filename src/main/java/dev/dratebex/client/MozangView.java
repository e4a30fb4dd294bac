/*
 * Picks the render mode for block entities of one generated class while the native clip runtime is
 * framing, and returns ORDINARY for every other entity or state. prepare sets a static flag that
 * later mode calls read, and scope turns the chosen mode into a ModelViewScope.
 */
package dev.dratebex.client;

import dev.dratebex.region.BoundModelRules;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

/** Compatibility adapter for BlockForge model import tables; other block entities render ordinarily. */
public final class MozangView {
    private static boolean inside;

    public static boolean available() {
        // Checks a mod id by name; a null ModList counts as not available.
        var mods = ModList.get(); return mods != null && mods.isLoaded("stl_obj_obj_stl_json_png");
    }

    public static void prepare(boolean inside) { MozangView.inside = inside; }

    public static BoundModelRules.Mode mode(BlockEntity tile) {
        boolean generated = false;
        // Matching by name along the superclass chain also catches subclasses.
        for (Class<?> type = tile.getClass(); type != null; type = type.getSuperclass())
            if (type.getName().equals("cn.blockforge.generated.stlobjobjstljsonpng.block.ModelImportTableBlockEntity")) { generated = true; break; }
        if (!generated || !inside || !NativeClipRuntime.frame()) return BoundModelRules.Mode.ORDINARY;
        var mode = BoundModelRules.mode(NativeClipRuntime.frame() && inside, generated,
            NativeClipRuntime.related(tile), DisplayRenderer.keeps(tile.getBlockPos()), NativeClipRuntime.retained(tile));
        // Display-area entities are anchored to the bound planes before the mode is returned.
        if (mode == BoundModelRules.Mode.DISPLAY_AREA) BoundModelPlanes.anchor(tile);
        return mode;
    }

    public static NativeClipRuntime.ModelViewScope scope(BoundModelRules.Mode mode) {
        // The scope flag is set only for PRESERVE.
        return new NativeClipRuntime.ModelViewScope(mode == BoundModelRules.Mode.PRESERVE);
    }
}
