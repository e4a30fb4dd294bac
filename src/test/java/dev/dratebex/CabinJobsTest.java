/*
 * Integration tests that build cabins from display blocks in a running game and then drive them
 * through clicks, packets, redstone link pulses and block breaks. They check the detected shape,
 * which faces show screens, power, the settings sent by the cabin screen, doors and hatches, and
 * the damaged state with its saved record. Shared helpers place blocks and then wait 21 ticks
 * before looking a cabin up. Each test builds at its own x or z, ten blocks apart.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.client.CabinScreen;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Network;

/** Cabins, power, the cabin screen, doors, link control, a broken wall. */
class CabinJobsTest {
    /** Displays on the shell of the box min..max, except the cells in skip; then a rebuild; returns the cabin. */
    static CabinManager.Cabin cabin(BlockPos min, BlockPos max, BlockPos... skip) {
        // A cell is on the shell when any of its coordinates equals a bound. For a 3x3x3 box that
        // gives 27 - 1 = 26 cells, minus any skipped cells.
        for (int x = min.getX(); x <= max.getX(); x++)
            for (int y = min.getY(); y <= max.getY(); y++)
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if ((x == min.getX() || x == max.getX() || y == min.getY() || y == max.getY() || z == min.getZ()
                            || z == max.getZ()) && !List.of(skip).contains(p)) Play.place(p, DrateBex.ITEM.get());
                }
        return rebuilt(min);
    }

    static CabinManager.Cabin rebuilt(BlockPos wall) {
        // The lookup comes after 21 ticks, so callers see the cabin as it stands once those ticks
        // have run.
        Play.game().tick(21);
        return CabinManager.find(Play.game().level, wall);
    }

    static void send(BlockPos pos, int op, int value) {
        PacketDistributor.sendToServer(new CabinPackets.Action(pos, op, value));
    }

    /** A block broken; the topology cache is dropped as PanelBlockChangeMixin does on the real host. */
    static void breakBlock(BlockPos pos) {
        Play.game().level.removeBlock(pos, false);
        ScreenTopologyCache.invalidate(Play.game().level);
    }

    static int faces(BlockPos pos) {
        // FACES is a face bitmask, one bit per direction, like the bit helper in AssemblyJobsTest.
        return Play.game().level.getBlockState(pos).getValue(DrateBex.DisplayBlock.FACES);
    }

    static void click(Screen screen, int x, int y) {
        // The press and the release are both sent, because a screen widget may act on either one.
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    /**
     * A Create redstone link placed at pos (a transmitter), its frequency pair set by clicks with the items:
     * first on its top face, second (none when null) on a side.
     */
    static BlockPos link(BlockPos pos, Item first, Item second) {
        Play.place(pos, Play.item("create", "redstone_link"));
        Play.click(pos, Direction.UP, new ItemStack(first), false);
        // With a second item, the link gets both halves of its frequency pair; with null, only the
        // first half is set.
        if (second != null) Play.click(pos, Direction.NORTH, new ItemStack(second), false);
        return pos;
    }

    /** A redstone block put on the link and taken away again: one pulse on the link's frequency. */
    static void pulse(BlockPos link) {
        // The redstone block is placed and removed within a single call, so the link is powered
        // only briefly.
        Play.place(link.above(), Items.REDSTONE_BLOCK);
        Play.game().level.removeBlock(link.above(), false);
    }

    @Test
    void shellOfDisplaysBecomesACabin() {
        BlockPos min = new BlockPos(1000, 64, 1000), floor = min.offset(1, 0, 1);
        // The thin display on the floor is placed first and skipped by the shell loop, so it stays
        // a thin block inside the wall.
        Play.place(floor, DrateBex.THIN_ITEM.get());
        CabinManager.Cabin cabin = cabin(min, min.offset(2, 2, 2), floor);
        assertNotNull(cabin);
        assertEquals(List.of(CabinManager.cell(min.offset(1, 1, 1))), List.copyOf(cabin.shape.interior()));
        // The 26 walls include the thin floor cell, and the interior is the single centre cell.
        assertEquals(26, cabin.shape.walls().size());
        // The front wall's centre at z = 0 shows its screen on its south face, toward the
        // interior; the corner at 713 shows none.
        assertEquals(1 << Direction.SOUTH.get3DDataValue(), faces(min.offset(1, 1, 0)));
        assertEquals(1 << Direction.UP.get3DDataValue(), faces(floor));
        assertEquals(0, faces(min));
        BlockPos wall = new BlockPos(1000, 64, 1010);
        // A flat 3x3 wall encloses nothing and has no screen face yet, so no cabin is found until
        // a bare-hand click on its south face makes it an open cabin.
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) Play.place(wall.offset(x, y, 0), DrateBex.ITEM.get());
        assertNull(rebuilt(wall), "bare displays show no face yet");
        Play.click(wall.offset(1, 1, 0), Direction.SOUTH, ItemStack.EMPTY, false);
        assertTrue(CabinManager.find(Play.game().level, wall).shape.open());
        assertEquals(1 << Direction.SOUTH.get3DDataValue(), faces(wall));
    }

    @Test
    void bareHandClickTogglesPower() {
        BlockPos min = new BlockPos(1010, 64, 1000), wall = min.offset(1, 1, 0);
        CabinManager.Cabin cabin = cabin(min, min.offset(2, 2, 2));
        // The north face of the front wall faces outside, so this click leaves power off.
        Play.click(wall, Direction.NORTH, ItemStack.EMPTY, false);
        assertFalse(cabin.settings.power, "the outer face is no screen face");
        Play.click(wall, Direction.SOUTH, ItemStack.EMPTY, false);
        assertTrue(cabin.settings.power);
        // Powering on records one wave target and the clicked block as its click origin.
        assertArrayEquals(new boolean[] {true}, cabin.settings.waveTargets);
        assertEquals(wall, cabin.settings.clickOrigins[0]);
        assertEquals("座舱已开机", Play.game().player.lastMessage.getString());
        assertTrue(Play.game().player.lastMessageOverlay);
        // The client's copy of the block entity must also show power on.
        assertTrue(((CabinEntity) Minecraft.getInstance().level.getBlockEntity(wall)).settings.power);
    }

    @Test
    void cabinScreenSendsEachSetting() {
        var game = Play.game();
        BlockPos min = new BlockPos(1020, 64, 1000);
        CabinManager.Cabin cabin = cabin(min, min.offset(2, 2, 2));
        // The player stands in the interior, and slot 1 holds the locator that the item picker
        // offers later.
        game.player.setPos(1021.5, 65, 1001.5);
        game.player.getInventory().setItem(1, new ItemStack(DrateBex.HUD_LOCATOR.get()));
        Play.click(min.offset(1, 1, 0), Direction.SOUTH, ItemStack.EMPTY, true);
        CabinScreen screen = assertInstanceOf(CabinScreen.class, Minecraft.getInstance().screen);
        // The screen is 310 by 254, centred, with its top clamped at 0. Every click below is a
        // fixed offset from that corner, so moving a widget breaks these positions.
        int left = (screen.width - 310) / 2, top = Math.max(0, (screen.height - 254) / 2);
        click(screen, left + 155, top + 129);
        assertEquals(1025, cabin.settings.hudScale);
        // These two clicks together turn wireless off.
        click(screen, left + 210, top + 40);
        click(screen, left + 190, top + 169);
        assertFalse(cabin.settings.wireless);
        click(screen, left + 254, top + 102);
        Screen picker = Minecraft.getInstance().screen;
        // The picker is 236 by 154, centred. Choosing the item sets doorFirst and returns to the
        // cabin screen.
        click(picker, (picker.width - 236) / 2 + 58, (picker.height - 154) / 2 + 43);
        assertTrue(cabin.settings.doorFirst.is(DrateBex.HUD_LOCATOR.get()));
        assertEquals(screen, Minecraft.getInstance().screen);
        // Rendering once after the edits must not throw.
        screen.render(new GuiGraphics(Minecraft.getInstance(), null), 0, 0, 0);
    }

    @Test
    void doorsAndTrapdoorsAreCabinWalls() {
        var game = Play.game();
        BlockPos min = new BlockPos(1030, 64, 1000);
        BlockPos door = min.offset(1, 1, 0), split = min.offset(1, 1, 2), hatch = min.offset(1, 0, 1);
        // The server and client players both face yaw 0, so the doors are placed with a known
        // facing.
        game.player.setYRot(0);
        Minecraft.getInstance().player.setYRot(0);
        Play.place(door, DrateBex.DOOR_ITEM.get());
        Play.place(split, DrateBex.SPLIT_DOOR_ITEM.get());
        Play.place(hatch, DrateBex.TRAPDOOR_ITEM.get());
        // The box is four tall, so the two-tall door and the split door fit into the front and
        // back walls. Both halves of each door and the hatch are skipped by the shell loop.
        CabinManager.Cabin cabin = cabin(min, min.offset(2, 3, 2), door, door.above(), split, split.above(), hatch);
        assertNotNull(cabin);
        // The interior is the two cells stacked at (1, 1, 1) and (1, 2, 1).
        assertEquals(2, cabin.shape.interior().size());
        assertEquals(1, game.level.getBlockState(door.above()).getValue(CockpitDoor.SIDES));
        assertEquals(2, game.level.getBlockState(split).getValue(CockpitDoor.SIDES));
        assertEquals(1 << Direction.UP.get3DDataValue(), faces(hatch));
        // Clicking the lower half opens the upper half too, and clicking the upper half closes the
        // lower, so the halves move together.
        Play.click(door, Direction.SOUTH, ItemStack.EMPTY, true);
        assertTrue(game.level.getBlockState(door.above()).getValue(BlockStateProperties.OPEN));
        Play.click(door.above(), Direction.SOUTH, ItemStack.EMPTY, false);
        assertFalse(game.level.getBlockState(door).getValue(BlockStateProperties.OPEN));
        Play.click(hatch, Direction.UP, ItemStack.EMPTY, true);
        assertTrue(game.level.getBlockState(hatch).getValue(BlockStateProperties.OPEN));
        // Opening and closing the doors must not replace the cabin.
        assertEquals(cabin, rebuilt(door));
    }

    @Test
    void linkSignalsDrivePowerMouseLockAndDoors() {
        var game = Play.game();
        BlockPos min = new BlockPos(1040, 64, 1000), hatch = min.offset(1, 0, 1);
        Play.place(hatch, DrateBex.TRAPDOOR_ITEM.get());
        CabinManager.Cabin cabin = cabin(min, min.offset(2, 2, 2), hatch);
        game.player.setPos(1041.5, 65, 1001.5);
        // plain items: the mod's own tools would take the click on the link
        List<Item> items = IntStream.range(0, 3).mapToObj(i -> new Item(new Item.Properties())).toList();
        for (int i = 0; i < 3; i++) game.player.getInventory().setItem(i + 1, new ItemStack(items.get(i)));
        // Op codes and values are read by CabinPackets.Action; the assertions below are the only
        // check on what they set.
        send(min, 4, 1);
        send(min, 25, 2);
        send(min, 28, 3);
        send(min, 33, 10);
        // Three links at x offsets 0, 2 and 4, five blocks south, each keyed to its own item and
        // pulsed once.
        for (int i = 0; i < 3; i++) pulse(link(min.offset(2 * i, 0, 5), items.get(i), null));
        game.tick();
        assertTrue(cabin.settings.power);
        assertFalse(cabin.settings.mouseLock);
        // One tick after the pulses, the hatch is still shut; ten more ticks open it.
        assertFalse(game.level.getBlockState(hatch).getValue(BlockStateProperties.OPEN), "the door delay holds");
        game.tick(10);
        assertTrue(game.level.getBlockState(hatch).getValue(BlockStateProperties.OPEN));
    }

    @Test
    void breakingAPoweredWallDamagesTheCabinUntilRepaired() {
        var game = Play.game();
        // The broken wall is the roof centre at (1, 2, 1). The screen is the front wall's centre,
        // clicked to power the cabin on.
        BlockPos min = new BlockPos(1060, 64, 1000), wall = min.offset(1, 2, 1), screen = min.offset(1, 1, 0);
        CabinManager.Cabin cabin = cabin(min, min.offset(2, 2, 2));
        Play.click(screen, Direction.SOUTH, ItemStack.EMPTY, false);
        // Earlier packets are cleared, so the check at 818 sees only what the break sent.
        Network.sent.clear();
        breakBlock(wall);
        assertTrue(cabin.settings.broken);
        assertTrue(((CabinEntity) game.level.getBlockEntity(min)).settings.broken);
        assertTrue(Network.sent.stream().anyMatch(s -> s.payload() instanceof CabinPackets.Data d && d.tag().getBoolean("emergency")));
        assertEquals(cabin, rebuilt(min), "the damaged cabin keeps its shape");
        // The first click powers off a damaged cabin; the second tries to power on, is refused,
        // and shows the refusal message.
        Play.click(screen, Direction.SOUTH, ItemStack.EMPTY, false);
        assertFalse(cabin.settings.power, "powering off is never refused");
        Play.click(screen, Direction.SOUTH, ItemStack.EMPTY, false);
        assertFalse(cabin.settings.power);
        assertEquals("无法开机：请修复座舱结构并关闭座舱门。", game.player.lastMessage.getString());
        game.server.saveEverything(true, true, true);
        // List type 10 is the NBT compound tag. The damaged record saved for this cabin keeps 26 -
        // 1 = 25 walls.
        var saved = game.server.storage().get("minecraft:overworld").get("omni_display_damaged_cabins").getList("cabins", 10);
        assertTrue(IntStream.range(0, saved.size()).mapToObj(saved::getCompound).anyMatch(t -> t.getUUID("id").equals(cabin.settings.id)
                && DamagedCabins.decode(t).walls().size() == 25));
        // Putting the wall back repairs the cabin and removes its damaged record, after which
        // power-on is allowed again.
        Play.place(wall, DrateBex.ITEM.get());
        assertEquals(cabin, rebuilt(min));
        assertFalse(cabin.settings.broken);
        assertNull(DamagedCabins.get(game.level, cabin.settings.id));
        Play.click(screen, Direction.SOUTH, ItemStack.EMPTY, false);
        assertTrue(cabin.settings.power);
    }
}
