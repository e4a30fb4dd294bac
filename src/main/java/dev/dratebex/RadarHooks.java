/*
 * Passes main-hand right-clicks on screen blocks to RadarBridge, and does so only when the
 * create_radar mod is loaded.
 */
package dev.dratebex;

import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "omni_display")
public final class RadarHooks {
    public static boolean available() {
        return ModList.get().isLoaded("create_radar");
    }

    /**
     * Highest priority lets this handler see the click before normal-priority handlers of the same
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void click(PlayerInteractEvent.RightClickBlock event) {
        if (!available() || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!ScreenFaces.isScreen(event.getLevel(), event.getPos())) return;
        RadarBridge.place(event);
    }
}
