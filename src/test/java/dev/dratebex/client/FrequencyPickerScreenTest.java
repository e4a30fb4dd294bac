/*
 * Opens the cabin screen on a fresh display cabin, with a data reader in inventory slot 3 and a
 * HUD locator in the offhand. It then uses the frequency slots and the picker on two pages of the
 * screen to fill the first, mouse-second and door-second frequencies, and clears one of them
 * again. Each result is read from the server's cabin, not from the client screen.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.CabinManager;
import dev.dratebex.DrateBex;
import dev.dratebex.Play;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The cabin screen's frequency slots open the picker, whose choice lands in the slot's setting on the server. */
class FrequencyPickerScreenTest {
    /** Clicks the n-th frequency slot (A/B) of the cabin page shown, then the picker button at index. */
    static void pick(int slot, int button) throws ReflectiveOperationException {
        // Frequency slots are found by their widget class name, in the order the screen lists
        // them, and slot indexes that list.
        List<AbstractWidget> slots = CabinScreenTest.widgets().stream().filter(w -> w.getClass().getSimpleName().equals("FrequencySlot")).toList();
        CabinScreenTest.click(slots.get(slot));
        assertInstanceOf(FrequencyPickerScreen.class, Minecraft.getInstance().screen);
        // Picker buttons are addressed by their position in the picker's widget list.
        CabinScreenTest.click(CabinScreenTest.widgets().get(button));
    }

    @Test
    void pickedItemsBecomeTheCabinFrequencies() throws Exception {
        var game = Play.game();
        BlockPos min = new BlockPos(6200, 64, 6000);
        CabinScreenTest.cabin(min);
        CabinScreenTest.stand(6201.5, 64, 5997.5);
        game.player.getInventory().items.set(3, new ItemStack(DrateBex.DATA_READER.get()));
        game.player.getInventory().offhand.set(0, new ItemStack(DrateBex.HUD_LOCATOR.get()));
        Play.click(min.offset(1, 1, 0), Direction.NORTH, ItemStack.EMPTY, true);
        CabinScreen screen = assertInstanceOf(CabinScreen.class, Minecraft.getInstance().screen);
        CabinScreenTest.press("无线");
        pick(2, 3);
        // After a pick the player is back on the same CabinScreen instance, not a new one.
        assertSame(screen, Minecraft.getInstance().screen);
        pick(1, 37);
        CabinScreenTest.press("雷达");
        pick(1, 3);
        var settings = CabinManager.find(game.level, min).settings;
        assertTrue(settings.first.is(DrateBex.DATA_READER.get()) && settings.mouseSecond.is(DrateBex.DATA_READER.get()));
        assertTrue(settings.doorSecond.is(DrateBex.HUD_LOCATOR.get()));
        // The stored frequency is a single item.
        assertEquals(1, settings.first.getCount());
        // Picker button 36 leaves the mouse-second frequency empty.
        pick(1, 36);
        assertTrue(CabinManager.find(game.level, min).settings.mouseSecond.isEmpty());
        Minecraft.getInstance().setScreen(null);
    }
}
