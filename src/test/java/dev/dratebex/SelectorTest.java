/*
 * Builds a display cabin shell on a sub-level plot and a second shell carried on a contraption,
 * then uses the cabin selector on both to check that they end up in one power group. The first
 * pick is an ordinary block click on the ship's wall. The second goes through
 * MovingScreens.interact with coordinates local to the contraption. An empty-hand click on the
 * ship's wall afterwards must leave the carried cabin powered, which shows that power follows the
 * shared group.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The cabin selector joins a ship's cabin and the screens on a contraption it carries into one power group. */
class SelectorTest {
    @Test
    void selectorGroupsCabinsThatThenPowerTogether() {
        var game = Play.game();
        Play.subLevel(130, 0, 2);
        // wall sits on the shell's lowest-x face, one block up and one in, so it is a wall block
        // of the cabin that an EAST-facing click reaches.
        BlockPos min = new BlockPos(2082, 64, 2), wall = min.offset(0, 1, 1);
        Play.shell(min, min.offset(2, 2, 2), DrateBex.ITEM.get());
        // The carried shell stands eight blocks east of the ship cabin, near enough for the player
        // placed between them to reach both.
        var carried = MovingScreensTest.carriedShell(new BlockPos(2090, 65, 2));
        game.tick(5);
        game.player.setPos(2088.5, 65, 3.5);
        ItemStack selector = new ItemStack(DrateBex.CABIN_SELECTOR.get());
        Play.click(wall, Direction.EAST, selector, false);
        // the second pick is on the contraption: what MovingScreenInteractionMixin runs
        MovingScreens.interact(carried, game.player, new BlockPos(0, 1, 1), Direction.EAST, InteractionHand.MAIN_HAND);
        // The ship cabin is looked up by a world position, while the carried one is looked up
        // through its contraption entity.
        CabinManager.Cabin ship = CabinManager.find(game.level, wall), moving = CabinManager.moving(game.level, carried);
        assertNotNull(ship.settings.group);
        assertEquals(ship.settings.group, moving.settings.group);
        // An empty-hand click on the ship's wall switches power, and the assertion after it reads
        // the result from the moving cabin, not the ship cabin.
        Play.click(wall, Direction.EAST, ItemStack.EMPTY, false);
        assertTrue(CabinManager.moving(game.level, carried).settings.power);
        carried.discard();
    }
}
