/*
 * Cabin light is tested through the calls its light hooks make: light passes a block's own
 * emission through CabinLighting.emission, and propagated sends a packed light value through
 * CabinLighting.direct. Both helpers read the one world that Play.game keeps for the whole run.
 * Each test builds displays at far-off coordinates, changes power, config or block state, ticks
 * the game, and checks light levels and face bits.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** Cabin lighting, run from what its light mixins call (CabinLightMixin: emission; DirectionalCabinLightMixin: takeRefresh, direct). */
class LightingJobsTest {
    static int light(BlockPos pos) {
        var level = Play.game().level;
        BlockState state = level.getBlockState(pos);
        // The block's own getLightEmission is the base value handed to emission; the results
        // asserted below (0, 6 and 12) are what emission returns in each state the tests set up.
        return CabinLighting.emission(state, level, pos, state.getBlock().getLightEmission(state, level, pos));
    }

    static long propagated(BlockPos pos, long packed) {
        var level = Play.game().level;
        // The current emission from light(pos) is passed along, so direct sees the same level the
        // block emits.
        return CabinLighting.direct(packed, level.getBlockState(pos), level, pos, light(pos));
    }

    @Test
    void poweringACabinFadesItsWallsUpAndLightsOnlyTheirInnerFaces() {
        var game = Play.game();
        // With max at min plus 2 the shell is 3x3x3 (26 blocks); wall, at min plus (1,1,0), is the
        // centre of the north wall, and its south face points into the cabin.
        BlockPos min = new BlockPos(4000, 64, 4000), wall = min.offset(1, 1, 0);
        Play.shell(min, min.offset(2, 2, 2), DrateBex.ITEM.get());
        game.tick(5);
        // An unpowered shell wall emits 6.
        assertEquals(6, light(wall));
        Play.click(wall, Direction.SOUTH, ItemStack.EMPTY, false);
        assertTrue(CabinManager.find(game.level, min).settings.power);
        // The power change leaves one refresh request: the first takeRefresh takes it and the
        // second finds none.
        assertTrue(CabinLighting.takeRefresh(game.level, wall));
        assertFalse(CabinLighting.takeRefresh(game.level, wall));
        game.tick(8);
        // After 8 ticks the level lies strictly between 6 and 12, so the change fades in over
        // ticks rather than jumping.
        assertTrue(light(wall) > 6 && light(wall) < 12);
        game.tick(10);
        assertEquals(12, light(wall));
        // The low 4 bits hold level 15 and bits 4 to 9 one bit per direction (0x3F0 sets all six);
        // only bit 4 + 3 = 7 for SOUTH survives, giving 15 | 128 = 143, so light leaves only
        // through the inner face.
        assertEquals(15 | 1L << 4 + Direction.SOUTH.get3DDataValue(), propagated(wall, 15 | 0x3F0L));
    }

    @Test
    void lightFollowsTheSettingPanelsAndBlockChanges() {
        var game = Play.game();
        var level = game.level;
        BlockPos display = new BlockPos(4000, 64, 4010), panel = display.offset(0, 0, 2);
        Play.place(display, DrateBex.ITEM.get());
        game.tick();
        // A lone display, not part of a shell, emits nothing while unpowered.
        assertEquals(0, light(display));
        Play.click(display, Direction.NORTH, ItemStack.EMPTY, false);
        game.tick(20);
        assertEquals(12, light(display));
        // The config value acts at once, with no ticks; it is set back to 80 before the test goes
        // on.
        RenderConfig.CABIN_LIGHT.set(0);
        assertEquals(0, light(display));
        RenderConfig.CABIN_LIGHT.set(80);

        // Any pending request is taken first, so the next assertion shows that a direct power call
        // alone queues no refresh.
        CabinLighting.takeRefresh(level, display);
        CabinLighting.power(level, display, true);
        assertFalse(CabinLighting.takeRefresh(level, display));
        BlockState state = level.getBlockState(display);
        // The reported new state has all six FACES bits (63); after it, unpowering still leaves
        // 12.
        CabinLighting.blockChanged(level, display, state, state.setValue(DrateBex.DisplayBlock.FACES, 63));
        CabinLighting.power(level, display, false);
        assertEquals(12, light(display));
        // The level still holds the display; only the reported new state is a reticle, and the
        // next unpower drops the light to 6.
        CabinLighting.blockChanged(level, display, state, DrateBex.RETICLE.get().defaultBlockState());
        CabinLighting.power(level, display, false);
        assertEquals(6, light(display));

        Play.place(panel, DrateBex.RETICLE_ITEM.get());
        Play.click(panel, Direction.NORTH, new ItemStack(DrateBex.PANEL_ITEM.get()), false);
        assertEquals(6, light(panel));
        // With level 0 and all six bits given, only bit 4 + 2 for NORTH (64) is kept: the panel's
        // face.
        assertEquals(1L << 4 + Direction.NORTH.get3DDataValue(), propagated(panel, 0x3F0L));
    }
}
