package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Jobs 1 and 2 of the plan, from the start. */
class CabinJobsTest {
    @Test
    void shellOfDisplaysBecomesACabin() {
        var game = Play.game();
        BlockPos min = new BlockPos(100, 64, 100);
        Play.shell(min, min.offset(2, 2, 2), DrateBex.ITEM.get());
        game.tick(5);
        CabinManager.Cabin cabin = CabinManager.find(game.level, min);
        assertNotNull(cabin);
        assertEquals(1, cabin.shape.interior().size());
    }
}
