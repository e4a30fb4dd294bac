/*
 * Sets up a powered cabin view, a radar network and a ship in the radar's sight. It checks that
 * the overlay plots the ship's contact unselected. A right mouse press while looking at the ship
 * then locks it. The plotted helper finds a contact by id among the overlay's points for the
 * current game time and throws when none matches. FlightHudTest.leave runs once after all tests.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import dev.dratebex.Play;
import dev.dratebex.RadarJobsTest;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Radar contacts from the server plotted by the overlay, and the use key locking the one looked at. */
class RadarOverlayTest {
    @AfterAll
    static void leave() {
        FlightHudTest.leave();
    }

    @Test
    void contactsFromTheServerArePlottedAndTheUseKeyLocksOne() {
        var game = Play.game();
        FlightHudTest.poweredView(323);
        BlockPos controller = new BlockPos(323 * 16 + 2, 64, 400 * 16 + 16);
        RadarJobsTest.network(controller);
        // Clicking this face with a link item paired to the controller links the overlay to that
        // network. The hand is then emptied on both sides, so the later press is an empty-hand
        // use.
        Play.click(new BlockPos(323 * 16 + 2, 65, 400 * 16 + 3), Direction.WEST, RadarJobsTest.pairedLink(controller), false);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The ship is placed 100 blocks along +z from the player's eye, so yaw 0, facing +z, looks
        // straight at it.
        String ship = RadarJobsTest.ship(323, 380, game.player.getEyePosition().add(0, 0, 100)).getUniqueId().toString();
        game.tick(8);
        // After eight ticks, mouse lock must be on and the overlay linked but not yet locked.
        assertTrue(DisplayRenderer.settings().mouseLock && RadarOverlay.linked() && !RadarOverlay.locked());
        assertFalse(plotted(ship).selected());
        // Looking south, at the ship.
        Minecraft.getInstance().player.setYRot(0);
        Minecraft.getInstance().player.setXRot(0);
        // Mouse button 1 is the right button in GLFW, the default use key.
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(1, InputConstants.PRESS));
        game.tick(4);
        assertTrue(RadarOverlay.locked() && plotted(ship).selected());
    }

    static RadarOverlay.PlotPoint plotted(String id) {
        return RadarOverlay.plot(Play.game().level.getGameTime()).stream().filter(p -> p.id().equals(id)).findFirst().orElseThrow();
    }
}
