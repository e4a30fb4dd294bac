/*
 * Client mod-bus subscriber that registers the extra models and block-entity renderers used by the
 * display and door blocks. `models` registers every panel, panel-back, edge-mask and door-edge
 * model name built by `ScreenEdges.model`. `register` binds the door and display renderers and
 * maps Create's brass door partial models to the cockpit door's id.
 */
package dev.dratebex.client;

import com.simibubi.create.AllPartialModels;

import dev.dratebex.DrateBex;

import java.util.Map;

import net.createmod.catnip.data.Couple;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT,
                     bus = EventBusSubscriber.Bus.MOD)
public final class DoorRendering {
    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        // Six slots with two shards each make 12 panel models.
        for (int slot = 0; slot < 6; slot++) {
            for (int shard = 0; shard < 2; shard++) {
                event.register(ScreenEdges.model("panel_" + slot + "_" + shard));
            }
        }
        for (int slot = 0; slot < 6; slot++) {
            event.register(ScreenEdges.model("panel_back_" + slot));
        }
        // Masks 1–63 cover every non-empty combination of six edge bits. The empty mask is not
        // registered.
        for (int mask = 1; mask < 64; mask++) {
            event.register(ScreenEdges.model("edges_" + mask));
        }
        event.register(ScreenEdges.model("split_door_caps"));
        // Door edges use two bits, so masks 1–3 cover every non-empty combination.
        for (int mask = 1; mask < 4; mask++) {
            event.register(ScreenEdges.model("door_edges_" + mask));
        }
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer((BlockEntityType) DrateBex.DOOR_ENTITY.get(),
                ScreenEdges.Door::new);
        event.registerBlockEntityRenderer((BlockEntityType) DrateBex.ENTITY.get(),
                ignored -> new ScreenEdges.Display());

        // Reuse Create's brass door partial models for the cockpit door
        Map doors = AllPartialModels.FOLDING_DOORS;
        // If Create's table has no brass door entry, the cockpit door gets no alias.
        Couple texture = (Couple) doors.get(
                ResourceLocation.fromNamespaceAndPath("create", "brass_door"));
        if (texture != null) {
            doors.put(ResourceLocation.fromNamespaceAndPath("omni_display",
                    "cockpit_door"), texture);
        }
    }
}
