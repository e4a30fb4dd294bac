/*
 * Places six highlight regions with the highlight tool on a cabin body and opens the highlight
 * manager by using the tool. It then checks paging, deleting and selecting through the screen's
 * buttons. Region counts and positions are read back from the cabin's settings after each change.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.CabinManager;
import dev.dratebex.DrateBex;
import dev.dratebex.Play;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

/** The highlight manager pages its regions and deletes the one on the page shown. */
class HighlightScreenTest {
    /**
     * Prefix match over the current screen's widgets, so any label text after the given prefix is
     * ignored.
     */
    static boolean shows(String label) throws ReflectiveOperationException {
        return CabinScreenTest.widgets().stream().anyMatch(w -> w.getMessage().getString().startsWith(label));
    }

    @Test
    void secondPageDeletesItsOwnRegion() throws Exception {
        var game = Play.game();
        BlockPos min = CabinScreenTest.cabinOnBody(388);
        ItemStack tool = new ItemStack(DrateBex.HIGHLIGHT_TOOL.get());
        // Clicks the cells of a 3 by 2 grid in x and z: i = 0..5 gives offsets (0,0), (1,0),
        // (2,0), (0,1), (1,1), (2,1), and each click adds one region.
        for (int i = 0; i < 6; i++) Play.click(min.offset(i % 3, 0, i / 3), Direction.UP, tool, false);
        var regions = CabinManager.find(game.level, min).settings.highlights;
        assertEquals(6, regions.size());
        DrateBex.HIGHLIGHT_TOOL.get().use(game.level, game.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(HighlightScreen.class, Minecraft.getInstance().screen);
        // The first page shows regions 1 to 5 and not 6, so region 6 sits alone on page two.
        assertTrue(shows("选区 5") && !shows("选区 6"));
        CabinScreenTest.press("下一页");
        assertTrue(shows("选区 6") && !shows("选区 1 "));
        // Deleting on page two removes region 6, the sixth click, at offset (2,0,1).
        CabinScreenTest.press("删除");
        regions = CabinManager.find(game.level, min).settings.highlights;
        assertEquals(5, regions.size());
        // Stored region minima are relative to the plot's centre block, so adding that centre
        // gives the world cell. The last kept region is the fifth click, at (1,0,1).
        assertEquals(min.offset(1, 0, 1), regions.get(4).min().offset(SubLevelContainer.getContainer(game.level).getPlot(new ChunkPos(min)).getCenterBlock()));
        assertTrue(shows("选区 5"), "the emptied page falls back to the last one");
        CabinScreenTest.press("选区 2");
        // The "> " prefix marks the selected region; after the press only region 2 carries it.
        assertTrue(shows("> 选区 2"));
        assertFalse(shows("> 选区 1"));
        Minecraft.getInstance().setScreen(null);
    }
}
