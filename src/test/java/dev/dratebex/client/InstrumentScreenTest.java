/*
 * Builds a cabin with depots as gauges and names four data sources with the data reader, skipping
 * the name each time. It then opens the instrument screen by pressing use while looking through
 * the HUD window. On that screen it switches the view and removes a source. Results are read back
 * from the Data packets the client sent, through lastInstruments. The test runs with the low
 * performance setting on and switches it off again in finally, whatever the outcome.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.CabinPackets;
import dev.dratebex.DrateBex;
import dev.dratebex.Play;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import standin.Network;

/** Data sources named through the reader's naming screen, then the instrument screen opened from the HUD window. */
class InstrumentScreenTest {
    /**
     * Scans sent packets from newest to oldest and returns the tag of the latest cabin Data packet
     * flagged instruments, or null when none was sent. Callers dereference the result at once, so
     * they fail with a NullPointerException if no such packet exists.
     */
    static CompoundTag lastInstruments() {
        for (int i = Network.sent.size() - 1; i >= 0; i--)
            if (Network.sent.get(i).payload() instanceof CabinPackets.Data data && data.tag().getBoolean("instruments")) return data.tag();
        return null;
    }

    @Test
    void namedSourceShowsOnTheInstrumentScreenAndIsRemovedThere() throws Exception {
        CabinScreenTest.lowPerformance(true);
        try {
            instruments(Play.game());
        } finally {
            CabinScreenTest.lowPerformance(false);
        }
    }

    private static void instruments(standin.StandInGame game) throws Exception {
        // The gauge sits six blocks along x from the cabin's minimum corner; the later sources go
        // at the gauge and the three cells after it along z.
        BlockPos min = CabinScreenTest.cabinOnBody(384), gauge = min.offset(6, 0, 0);
        Play.place(gauge, Play.item("create", "depot"));
        Play.click(gauge, Direction.UP, new ItemStack(DrateBex.RETICLE_ITEM.get()), false);
        // Eye at the HUD centre, looking along the centre window (heading 0, 23 degrees down).
        CabinScreenTest.stand(min.getX() + 1.5, 66 - 1.62, min.getZ() + 1.5);
        Play.click(min.offset(1, 1, 0), Direction.SOUTH, ItemStack.EMPTY, false);
        // Four sources fill one page of three and start a second.
        for (int k = 0; k < 4; k++) {
            if (k > 0) Play.place(gauge.offset(0, 0, k), Play.item("create", "depot"));
            // Each data reader click opens the naming screen. Skipping closes it and keeps the
            // source under a fallback name.
            Play.click(gauge.offset(0, 0, k), Direction.UP, new ItemStack(DrateBex.DATA_READER.get()), false);
            assertInstanceOf(InstrumentScreen.Naming.class, Minecraft.getInstance().screen);
            CabinScreenTest.press("跳过命名");
            assertNull(Minecraft.getInstance().screen);
        }
        // The first source's fallback name ends with its block coordinates in parentheses. The 10
        // is the NBT type id for compound tags, the element type of the sources list.
        String fallback = lastInstruments().getList("sources", 10).getCompound(0).getString("name");
        assertTrue(fallback.endsWith("(" + gauge.getX() + ", 64, " + gauge.getZ() + ")"), fallback);

        CabinScreenTest.hold(ItemStack.EMPTY, true);
        var local = Minecraft.getInstance().player;
        local.setYRot(180);
        // The 23 degree pitch matches the centre window's downward tilt given above.
        local.setXRot(23);
        game.tick(12);
        // Posting the use-key event straight onto the NeoForge bus acts as a use press; with the
        // view on the HUD window it opens the instrument screen.
        NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(Minecraft.getInstance().options.keyUse, InteractionHand.MAIN_HAND));
        assertInstanceOf(InstrumentScreen.class, Minecraft.getInstance().screen);
        CabinScreenTest.press("侧面投影");
        // The side projection choice is sent as view 1 in the instruments packet, and its button
        // gains the ● mark.
        assertEquals(1, lastInstruments().getInt("view"));
        assertTrue(CabinScreenTest.widgets().stream().anyMatch(w -> w.getMessage().getString().equals("● 侧面投影")));
        // Removing the only source on the second page turns back to the first, whose three show.
        CabinScreenTest.press("下一页");
        // Four sources at three per page leave the fourth alone on page two. Removing it leaves
        // three in the packet and three remove buttons once the screen falls back to page one.
        CabinScreenTest.press("移除");
        assertEquals(3, lastInstruments().getList("sources", 10).size());
        assertEquals(3, CabinScreenTest.widgets().stream().filter(w -> w.getMessage().getString().equals("移除")).count());
    }
}
