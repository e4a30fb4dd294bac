/*
 * Checks the HUD locator on a 5 by 4 by 5 cabin: a plain click from inside stores the player's eye
 * position, relative to the cabin's min corner, as hudCenter, and a sneaking click sets it back to
 * null.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The HUD locator stores the eye as the cabin's HUD centre; sneaking clears it. */
class HudLocatorTest {
    @Test
    void locatorSetsAndClearsHudCentre() {
        var game = Play.game();
        BlockPos min = new BlockPos(2000, 64, 0);
        Play.shell(min, min.offset(4, 3, 4), DrateBex.ITEM.get());
        game.tick(5);
        game.player.setPos(2002.5, 65, 2.5);
        Play.click(min.offset(0, 1, 2), Direction.EAST, new ItemStack(DrateBex.HUD_LOCATOR.get()), false);
        CabinManager.Cabin cabin = CabinManager.find(game.level, min);
        assertEquals(game.player.getEyePosition().subtract(2000, 64, 0), cabin.settings.hudCenter);
        Play.click(min.offset(0, 1, 2), Direction.EAST, new ItemStack(DrateBex.HUD_LOCATOR.get()), true);
        assertNull(CabinManager.find(game.level, min).settings.hudCenter);
    }
}
