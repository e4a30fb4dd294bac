// Stand-in for Create's AllPartialModels (not served here): only what the mod calls.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceLocation;

public class AllPartialModels {
    public static final PartialModel ANALOG_LEVER_HANDLE = block("analog_lever/handle");
    public static final PartialModel ANALOG_LEVER_INDICATOR = block("analog_lever/indicator");

    /** Folding door panels (left, right) by door block id. */
    public static final Map<ResourceLocation, Couple<PartialModel>> FOLDING_DOORS = new HashMap<>();

    static {
        FOLDING_DOORS.put(ResourceLocation.fromNamespaceAndPath("create", "brass_door"),
                Couple.create(block("brass_door/fold_left"), block("brass_door/fold_right")));
    }

    private static PartialModel block(String path) {
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/" + path));
    }
}
