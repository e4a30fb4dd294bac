/*
 * Tests highlight regions on a cabin built on a Sable body. The highlight tool adds boxes by
 * clicks, while CabinPackets.Action ops and the HighlightScreen manager edit or remove them, and
 * each assertion reads the list through regions(). Region corners are stored relative to the body
 * plot's centre block, not as world positions.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.dratebex.client.HighlightScreen;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** The highlight tool adds regions on a body; its manager (right-click air) and ops 8-11 edit and remove them. */
class HighlightTest {
    /**
     * Looks up the cabin that holds wall on every call, so each assertion sees the settings as
     * they are after the latest packet or click.
     */
    private static List<HighlightRegion> regions(BlockPos wall) {
        return CabinManager.find(Play.game().level, wall).settings.highlights;
    }

    @Test
    void toolAddsEditsAndRemovesRegions() {
        var game = Play.game();
        // Chunk 134 begins at x 2144, so min at x 2146 falls inside this body's plot.
        var body = Play.subLevel(134, 0, 2);
        BlockPos min = new BlockPos(2146, 64, 2), wall = min.offset(0, 1, 1);
        Play.shell(min, min.offset(2, 2, 2), DrateBex.ITEM.get());
        game.tick(5);
        game.player.setPos(2147.5, 65, 3.5);
        ItemStack tool = new ItemStack(DrateBex.HIGHLIGHT_TOOL.get());
        Play.click(wall, Direction.EAST, tool, false);
        BlockPos center = body.getPlot().getCenterBlock();
        assertEquals(wall.subtract(center), regions(wall).get(0).min());
        DrateBex.HIGHLIGHT_TOOL.get().use(game.level, game.player, InteractionHand.MAIN_HAND);
        var manager = assertInstanceOf(HighlightScreen.class, Minecraft.getInstance().screen);
        // The manager is a 320 by 238 panel centred in the window, and its clicks are offsets from
        // that panel's corner.
        int left = (manager.width - 320) / 2, top = (manager.height - 238) / 2;
        manager.mouseClicked(left + 11, top + 31, 0);
        // After the manager click, two tool clicks at opposite corners of the shell make a second
        // region.
        Play.click(min, Direction.UP, tool, false);
        Play.click(min.offset(2, 2, 2), Direction.UP, tool, false);
        assertEquals(2, regions(wall).size());
        assertEquals(min.offset(2, 2, 2).subtract(center), regions(wall).get(1).max());
        PacketDistributor.sendToServer(new CabinPackets.Action(wall, 10, 101 + 40));
        PacketDistributor.sendToServer(new CabinPackets.Action(wall, 8, 30));
        // This manager click leaves a single region, which is expected at opacity 40, while op 8
        // has set the cabin-wide highlightOpacity to 30.
        manager.mouseClicked(left + 261, top + 87, 0);
        assertEquals(1, regions(wall).size());
        assertEquals(40, regions(wall).get(0).opacity());
        assertEquals(30, CabinManager.find(game.level, wall).settings.highlightOpacity);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void regionsAreCappedAt32AndBoxesAt65536Blocks() {
        var game = Play.game();
        // Chunk 138 begins at x 2208, which is the x of the first large box corner below.
        Play.subLevel(138, 0, 2);
        BlockPos min = new BlockPos(2210, 64, 2), wall = min.offset(0, 1, 1);
        Play.shell(min, min.offset(2, 2, 2), DrateBex.ITEM.get());
        game.tick(5);
        ItemStack tool = new ItemStack(DrateBex.HIGHLIGHT_TOOL.get());
        Play.click(wall, Direction.EAST, tool, false);
        PacketDistributor.sendToServer(new CabinPackets.Action(wall, 9, 1));
        // 32 x 64 x 32 = 65,536 blocks is accepted, one layer more is not
        Play.click(new BlockPos(2208, 0, 0), Direction.UP, tool, false);
        // This box spans y 0 to 64, which is 65 layers, so 32 x 65 x 32 = 66,560 blocks is over
        // the limit and no region is added.
        Play.click(new BlockPos(2239, 64, 31), Direction.UP, tool, false);
        assertEquals(1, regions(wall).size());
        Play.click(new BlockPos(2208, 0, 0), Direction.UP, tool, false);
        Play.click(new BlockPos(2239, 63, 31), Direction.UP, tool, false);
        assertEquals(2, regions(wall).size());
        PacketDistributor.sendToServer(new CabinPackets.Action(wall, 9, 0));
        // Thirty-one more clicks at distinct positions would give 33 regions if every one were
        // kept, but the list stops at 32.
        for (int i = 0; i < 31; i++) Play.click(new BlockPos(2220 + i % 10, 70 + i / 10, 10), Direction.UP, tool, false);
        assertEquals(32, regions(wall).size());
    }
}
