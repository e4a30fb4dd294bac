/*
 * Exercises the cabin rules with the helpers imported from CabinJobsTest. Each test builds a cabin
 * at its own coordinates in the game from Play.game(), drives it with action ops, clicks, pulses
 * or broken blocks, and then asserts on the cabin's settings. The two tests that call
 * RenderControl.request(player, false) set it back with true in a finally block, so a failed
 * assertion does not leave the request in place. PulseLatch and DoorPulseQueue are also checked on
 * their own, without a world.
 */
package dev.dratebex;

import static dev.dratebex.CabinJobsTest.breakBlock;
import static dev.dratebex.CabinJobsTest.cabin;
import static dev.dratebex.CabinJobsTest.rebuilt;
import static dev.dratebex.CabinJobsTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.region.DoorPulseQueue;
import dev.dratebex.region.PulseLatch;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;
import standin.Network;

/** The rules the cabin jobs rest on: action ops and their users, the door lock, pulses, a broken wall's fault. */
class CabinRulesTest {
    @Test
    void actionOpsCheckTheirUserAndValues() {
        var game = Play.game();
        BlockPos min = new BlockPos(1100, 64, 1000);
        CabinManager.Cabin cabin = cabin(min, min.offset(2, 2, 2));
        game.player.setPos(1100.5, 64, 1020.5);
        // The player stands at z 1020.5, about 18 blocks past the cabin's far side at z 1002, so
        // op 13 is refused and hudScale keeps its starting 200.
        send(min, 13, 500);
        assertEquals(200, cabin.settings.hudScale, "a player more than 8 blocks away is refused");
        game.player.setPos(1101.5, 65, 1001.5);
        // Standing inside now, the same op is accepted, but 5000 is expected to come back as 2000.
        send(min, 13, 5000);
        assertEquals(2000, cabin.settings.hudScale);
        send(min, 17, 0);
        assertEquals(0x78FF00, cabin.settings.hudColor);
        send(min, 19, 6);
        send(min, 19, 1);
        assertEquals(63, cabin.settings.hudMask);
        game.player.getInventory().setItem(40, new ItemStack(DrateBex.HUD_LOCATOR.get()));
        game.player.getInventory().setItem(2, new ItemStack(DrateBex.DATA_READER.get()));
        // Slot 36 holds nothing in this test, so op 4 leaves first empty; slot 40 holds the
        // locator and slot 2 the reader, which ops 4 and 5 then copy into first and second.
        send(min, 4, 36);
        assertTrue(cabin.settings.first.isEmpty());
        send(min, 4, 40);
        send(min, 5, 2);
        assertTrue(cabin.settings.first.is(DrateBex.HUD_LOCATOR.get()) && cabin.settings.second.is(DrateBex.DATA_READER.get()));
        // Op 1 starts the power wave, and heading changes are refused until 30 ticks have passed.
        send(min, 1, 0);
        send(min, 7, -90);
        assertEquals(0, cabin.settings.heading, "no heading change while the power wave runs");
        game.tick(30);
        // The heading wraps -90 to 360 - 90 = 270.
        send(min, 7, -90);
        assertEquals(270, cabin.settings.heading);
        // A door delay of 100 is held to 60, the same bound that DoorPulseQueue applies further
        // down.
        send(min, 33, 100);
        assertEquals(60, cabin.settings.doorDelay);
        // Op 99 is expected to change nothing, not even the revision counter.
        long revision = cabin.settings.revision;
        send(min, 99, 1);
        assertEquals(revision, cabin.settings.revision);
    }

    @Test
    void doorsLockWhilePoweredOnlyInLowPerformanceMode() {
        var game = Play.game();
        BlockPos min = new BlockPos(1110, 64, 1000), door = min.offset(1, 1, 0), wall = min.offset(0, 1, 1);
        // Yaw is fixed on both the server and the client player before the door is placed, so its
        // facing is the same on every run; the NORTH and SOUTH positions used later depend on that
        // facing.
        game.player.setYRot(0);
        Minecraft.getInstance().player.setYRot(0);
        Play.place(door, DrateBex.DOOR_ITEM.get());
        // The cabin is made four blocks high so that it takes the two-block door at door and
        // door.above().
        CabinManager.Cabin cabin = cabin(min, min.offset(2, 3, 2), door, door.above());
        // Low-performance mode is not requested yet, so this power-on click leaves the door
        // unlocked.
        Play.click(wall, Direction.EAST, ItemStack.EMPTY, false);
        assertFalse(game.level.getBlockState(door).getValue(CockpitDoor.LOCKED));
        // Making the request with false locks the door of the cabin that the click just powered,
        // and it does so at once.
        RenderControl.request(game.player, false);
        try {
            assertTrue(game.level.getBlockState(door).getValue(CockpitDoor.LOCKED));
            Play.click(door, Direction.SOUTH, ItemStack.EMPTY, false);
            // A redstone block north of the door would open it if it were unlocked; the assertion
            // shows that both the hand click and the redstone are ignored while it is locked.
            Play.place(door.relative(Direction.NORTH), Items.REDSTONE_BLOCK);
            assertFalse(game.level.getBlockState(door).getValue(BlockStateProperties.OPEN), "locked: no hand, no redstone");
            // This click powers the cabin off, but the lock holds until the 30-tick wave ends.
            Play.click(wall, Direction.EAST, ItemStack.EMPTY, false);
            assertTrue(game.level.getBlockState(door).getValue(CockpitDoor.LOCKED), "still locked while the wave runs");
            game.tick(30);
            assertFalse(game.level.getBlockState(door).getValue(CockpitDoor.LOCKED));
            // When it unlocks, the door reads the redstone block still beside it, so the upper
            // half is found open.
            assertTrue(game.level.getBlockState(door.above()).getValue(BlockStateProperties.OPEN), "unlocking reads the redstone");
            Play.click(wall, Direction.EAST, ItemStack.EMPTY, false);
            assertFalse(cabin.settings.power, "an open door refuses power-on");
            assertEquals("无法开机：请修复座舱结构并关闭座舱门。", game.player.lastMessage.getString());
            // Removing the redstone block closes the door again, after which power-on succeeds and
            // locks it.
            game.level.removeBlock(door.relative(Direction.NORTH), false);
            assertFalse(game.level.getBlockState(door).getValue(BlockStateProperties.OPEN));
            Play.click(wall, Direction.EAST, ItemStack.EMPTY, false);
            assertTrue(cabin.settings.power && game.level.getBlockState(door).getValue(CockpitDoor.LOCKED));
        } finally {
            RenderControl.request(game.player, true);
        }
    }

    @Test
    void pulsesCountRisingEdgesAndDoorsWaitTheirDelay() {
        // Samples taken before arm() are not counted, and a level that is already high at arming
        // is not an edge; after arming only low-to-high changes count, so 0, 15, 0, 15 gives 2.
        PulseLatch latch = new PulseLatch();
        latch.sample(15);
        latch.arm();
        latch.sample(15);
        assertEquals(0, latch.drain(), "a signal already high when armed is no pulse");
        latch.sample(0);
        latch.sample(15);
        latch.sample(0);
        latch.sample(15);
        assertEquals(2, latch.drain());
        latch.sample(0);
        latch.sample(15);
        // stop() also discards the edge sampled just before it, since the later drain returns 0.
        latch.stop();
        latch.sample(0);
        latch.sample(15);
        assertEquals(0, latch.drain());

        DoorPulseQueue queue = new DoorPulseQueue();
        // With 0 as the first argument, a delay of 100 is held to 60 and -5 is due at once:
        // drain(59) releases only the -5 entry, and drain(60) releases the two capped ones.
        queue.add(0, 100);
        queue.add(0, 100);
        queue.add(0, -5);
        assertEquals(1, queue.drain(59));
        assertEquals(2, queue.drain(60));

        var game = Play.game();
        BlockPos min = new BlockPos(1120, 64, 1000);
        CabinManager.Cabin cabin = cabin(min, min.offset(2, 2, 2));
        game.player.setPos(1121.5, 65, 1001.5);
        // A fresh Item acts as a frequency that no other test holds, and op 4 with slot 1 sets it
        // as the cabin's first.
        Item frequency = new Item(new Item.Properties());
        game.player.getInventory().setItem(1, new ItemStack(frequency));
        send(min, 4, 1);
        BlockPos power = CabinJobsTest.link(min.offset(0, 0, 5), frequency, null);
        // Two pulses toggle power twice, so power ends where it started, which is off.
        CabinJobsTest.pulse(power);
        CabinJobsTest.pulse(power);
        game.tick();
        assertFalse(cabin.settings.power, "an even pulse count leaves power as it was");
        // Op 6 with 0 turns wireless off, and after that a single pulse is not received.
        send(min, 6, 0);
        CabinJobsTest.pulse(power);
        game.tick();
        assertFalse(cabin.settings.power, "wireless off: no receiver");
    }

    @Test
    void brokenWallFaultsThePoweredCabinOnly() {
        var game = Play.game();
        BlockPos min = new BlockPos(1130, 64, 1000), wall = min.offset(1, 2, 1), side = min.offset(1, 1, 0);
        CabinManager.Cabin cabin = cabin(min, min.offset(2, 2, 2));
        // The cabin is unpowered, so breaking a wall changes its shape but does not mark it
        // damaged.
        breakBlock(wall);
        assertFalse(cabin.damaged, "an unpowered cabin is not damaged");
        Play.place(wall, DrateBex.ITEM.get());
        cabin = rebuilt(min);
        RenderControl.request(game.player, false);
        try {
            Play.click(side, Direction.SOUTH, ItemStack.EMPTY, false);
            // Clearing the sent list leaves only the packets caused by the break for the anyMatch
            // below.
            Network.sent.clear();
            breakBlock(wall);
            assertTrue(cabin.damaged);
            assertFalse(cabin.settings.power);
            assertEquals(wall, cabin.settings.faultOrigin);
            assertFalse(cabin.settings.waveTargets[cabin.settings.faultEvent]);
            assertFalse(cabin.settings.broken);
            // The 26 equals the 27 positions of the 3x3x3 box less its one interior block, which
            // is the count checked at the end.
            assertTrue(Network.sent.stream().anyMatch(s -> s.payload() instanceof CabinPackets.Data d
                    && d.tag().getBoolean("emergency") && d.tag().getLongArray("walls").length == 26));
            Play.place(wall, DrateBex.ITEM.get());
            // Replacing the wall and waiting 30 ticks lets the cabin come back whole, and its
            // DamagedCabins entry must then be gone.
            game.tick(30);
            cabin = rebuilt(min);
            assertFalse(cabin.damaged);
            assertEquals(1, cabin.shape.interior().size());
            assertNull(DamagedCabins.get(game.level, cabin.settings.id));
        } finally {
            RenderControl.request(game.player, true);
        }
    }
}
