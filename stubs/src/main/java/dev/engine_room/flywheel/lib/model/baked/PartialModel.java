// Stand-in for Flywheel's PartialModel (not served here): only what the mod calls.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.resources.ResourceLocation;

/** A model known by its location; nothing is baked here. */
public final class PartialModel {
    private final ResourceLocation modelLocation;

    private PartialModel(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
    }

    /**
     * Makes a new instance on every call, unlike Flywheel, which keeps one per location.
     */
    public static PartialModel of(ResourceLocation modelLocation) {
        return new PartialModel(modelLocation);
    }

    public ResourceLocation modelLocation() {
        return modelLocation;
    }
}
