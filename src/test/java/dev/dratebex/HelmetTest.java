/*
 * Checks that the helmet's settings screen edits the worn helmet. A sneak-click with an empty
 * hand, with the helmet on both the server and the client player, opens a CabinScreen; two clicks
 * at fixed offsets change settings; the asserts then read the server's worn stack and the client's
 * HelmetView.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.client.CabinScreen;
import dev.dratebex.client.HelmetView;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Sneak-clicking with the helmet on opens its settings; each change comes back as a HelmetAction and lands on the worn stack. */
class HelmetTest {
    @Test
    void helmetSettingsAreChangedFromItsScreen() {
        var game = Play.game();
        ItemStack helmet = new ItemStack(DrateBex.HELMET.get());
        game.player.setItemSlot(EquipmentSlot.HEAD, helmet);
        // The client player gets its own copy, so the client side also sees a worn helmet when the
        // click is handled.
        Minecraft.getInstance().player.setItemSlot(EquipmentSlot.HEAD, helmet.copy());
        Play.click(new BlockPos(2500, 64, 0), Direction.UP, ItemStack.EMPTY, true);
        var screen = assertInstanceOf(CabinScreen.class, Minecraft.getInstance().screen);
        // The panel is 310 by 254 and centred in the window, with its top kept at 0 or below it;
        // both clicks are offsets from that corner.
        int left = (screen.width - 310) / 2, top = Math.max(0, (screen.height - 254) / 2);
        screen.mouseClicked(left + 206, top + 64, 0);
        screen.mouseClicked(left + 16, top + 92, 0);
        CabinSettings worn = DisplayHelmet.settings(DisplayHelmet.worn(game.player), game.level.registryAccess());
        assertNotNull(worn.id);
        assertTrue(worn.power);
        assertFalse(worn.hudEnabled);
        assertTrue(HelmetView.settings().power);
        // The head slots and the screen are cleared so that later tests start without a helmet.
        game.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        Minecraft.getInstance().player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        Minecraft.getInstance().setScreen(null);
    }
}
