/*
 * Places a projector and opens its screen with an empty-hand click. It picks a frequency slot and
 * then a widget by index, and checks that the projector's laser now holds the data reader as its
 * first mode item. The colour page then sets a preset colour on the laser. Two Escape presses (key
 * code 256) first back out of the colour page and then close the screen.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.DrateBex;
import dev.dratebex.Play;
import dev.dratebex.ReticleBlock;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The projector screen's frequency picker and colour page send their choices; Escape backs out page by page. */
class LaserScreenTest {
    @Test
    void modeFrequencyAndPresetColourReachTheProjector() throws Exception {
        var game = Play.game();
        BlockPos pos = new BlockPos(6400, 64, 6000);
        Play.place(pos, DrateBex.RETICLE_ITEM.get());
        CabinScreenTest.stand(6400.5, 64, 5998.5);
        // Inventory slot 3 holds a data reader, which the picks below end up setting as the
        // laser's first mode item.
        game.player.getInventory().items.set(3, new ItemStack(DrateBex.DATA_READER.get()));
        Play.click(pos, Direction.UP, ItemStack.EMPTY, true);
        LaserScreen screen = assertInstanceOf(LaserScreen.class, Minecraft.getInstance().screen);
        // Slot widgets are found by their class's simple name; the third is clicked, then the
        // widget at index 3 of the refreshed list.
        List<AbstractWidget> slots = CabinScreenTest.widgets().stream().filter(w -> w.getClass().getSimpleName().equals("FrequencySlot")).toList();
        CabinScreenTest.click(slots.get(2));
        CabinScreenTest.click(CabinScreenTest.widgets().get(3));
        var laser = ((ReticleBlock.Entity) game.level.getBlockEntity(pos)).laser;
        // After the two clicks, modeFirst holds the data reader and first stays empty.
        assertTrue(laser.modeFirst.is(DrateBex.DATA_READER.get()) && laser.first.isEmpty());
        CabinScreenTest.press("选择瞄准颜色");
        // On the colour page, the widget at index 5 is the preset whose colour is 0x55DDE0.
        CabinScreenTest.click(CabinScreenTest.widgets().get(5));
        assertEquals(0x55DDE0, ((ReticleBlock.Entity) game.level.getBlockEntity(pos)).laser.color);
        screen.keyPressed(256, 0, 0);
        // The first Escape only leaves the colour page: the same screen stays open, back on its
        // main page with the master switch.
        assertSame(screen, Minecraft.getInstance().screen);
        assertTrue(CabinScreenTest.widgets().stream().anyMatch(w -> w.getMessage().getString().equals("瞄准器总开关：开")));
        screen.keyPressed(256, 0, 0);
        assertNull(Minecraft.getInstance().screen);
    }
}
