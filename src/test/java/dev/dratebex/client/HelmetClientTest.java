/*
 * Drives the display helmet on the client through the game harness. A key press and a tick switch
 * its power on. A click opens the cabin screen, where a button switches it off. Taking the helmet
 * off closes that screen and clears the client's view of its settings. A second test asks the
 * item's client extensions for the armour model on the head and chest slots. The shared wear
 * helper keeps the server player and the client player wearing the same helmet.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.DisplayHelmet;
import dev.dratebex.DrateBex;
import dev.dratebex.Play;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The worn helmet's N key, its settings screen and its armour model. */
class HelmetClientTest {
    /**
     * Both sides get the helmet: the server player takes the stack itself and the client player a
     * copy, so the two sides never share one mutable stack. Passing ItemStack.EMPTY takes it off
     * both.
     */
    static void wear(ItemStack helmet) {
        Play.game().player.setItemSlot(EquipmentSlot.HEAD, helmet);
        Minecraft.getInstance().player.setItemSlot(EquipmentSlot.HEAD, helmet.copy());
    }

    @Test
    void nKeyTogglesTheHelmetAndItsScreenClosesWhenTakenOff() throws Exception {
        var game = Play.game();
        var client = Minecraft.getInstance();
        ItemStack helmet = new ItemStack(DrateBex.HELMET.get());
        // Starts with no screen open, because the N key is ignored while a screen is up, as
        // checked further down.
        client.setScreen(null);
        wear(helmet);
        try {
            Play.key(GLFW.GLFW_KEY_N);
            game.tick();
            assertTrue(DisplayHelmet.settings(DisplayHelmet.worn(game.player), game.level.registryAccess()).power);
            assertTrue(HelmetView.settings().power);
            assertEquals("全周天显示头盔已开启", game.player.lastMessage.getString());

            // An empty-hand click at this fixed position opens the cabin screen, which offers no
            // radar button here.
            Play.click(new BlockPos(6900, 64, 6900), Direction.UP, ItemStack.EMPTY, true);
            assertInstanceOf(CabinScreen.class, client.screen);
            assertTrue(CabinScreenTest.widgets().stream().noneMatch(w -> w.getMessage().getString().equals("雷达")));
            // Pressing the running button on the cabin screen switches the worn helmet's power
            // off.
            CabinScreenTest.press("运行中");
            assertFalse(DisplayHelmet.settings(DisplayHelmet.worn(game.player), game.level.registryAccess()).power);
            Play.key(GLFW.GLFW_KEY_N);
            game.tick();
            assertFalse(DisplayHelmet.settings(DisplayHelmet.worn(game.player), game.level.registryAccess()).power, "N is ignored under a screen");
            // With the helmet off on both sides, one tick later the open screen is closed and
            // HelmetView holds no settings.
            wear(ItemStack.EMPTY);
            game.tick();
            assertNull(client.screen);
            assertNull(HelmetView.settings());
        } finally {
            // Runs even when an assertion fails, so later tests do not inherit a worn helmet or an
            // open screen.
            wear(ItemStack.EMPTY);
            client.setScreen(null);
        }
    }

    @Test
    void armourModelShowsOnlyTheHelmetHead() {
        Play.game();
        ItemStack helmet = new ItemStack(DrateBex.HELMET.get());
        var extensions = IClientItemExtensions.of(DrateBex.HELMET.get());
        // A null default model is passed; the head slot gets a model whose head part is visible
        // and has a visor child.
        var model = extensions.getHumanoidArmorModel(Minecraft.getInstance().player, helmet, EquipmentSlot.HEAD, null);
        assertTrue(model.head.visible);
        assertNotNull(model.head.getChild("visor"));
        // A second call returns the same instance, so the model is kept and not rebuilt on each
        // call.
        assertSame(model, extensions.getHumanoidArmorModel(Minecraft.getInstance().player, helmet, EquipmentSlot.HEAD, null));
        // Any other slot, here the chest, gets no model.
        assertNull(extensions.getHumanoidArmorModel(Minecraft.getInstance().player, helmet, EquipmentSlot.CHEST, null));
    }
}
