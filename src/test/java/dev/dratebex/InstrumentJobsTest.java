/*
 * Tests the data reader and the instrument capture on cabins built on fresh Sable bodies.
 * cabinOnBody creates the body and the cabin and puts the player inside. The tests then act
 * through clicks, screens and InstrumentPackets.Command, and read results from the newest
 * CabinPackets.Data whose tag has the instruments flag, as found by lastData. values turns one
 * source's readings into label=value strings, so whole lists can be compared.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratebex.client.InstrumentScreen;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Network;

/** The data reader and the instrument capture with its damage diagram. */
class InstrumentJobsTest {
    /** A cabin of displays on a new Sable body whose plot is the chunk at (chunkX, 190); the player stands inside. */
    static CabinManager.Cabin cabinOnBody(int chunkX) {
        var game = Play.game();
        // The sub-level is added before the shell so that the shell lies in its plot; chunk X
        // starts at chunkX * 16 and chunk 190 starts at z 3040, which puts min two blocks in from
        // that chunk's corner.
        SubLevelContainer.getContainer(game.level).add(new ServerSubLevel(game.level, UUID.randomUUID(), new ChunkPos(chunkX, 190), 1));
        BlockPos min = new BlockPos(chunkX * 16 + 2, 64, 190 * 16 + 2);
        Play.shell(min, min.offset(2, 3, 2), DrateBex.ITEM.get());
        // find's result is returned as it is, so callers check it for null.
        game.tick(20);
        game.player.setPos(min.getX() + 1.5, 65, min.getZ() + 1.5);
        return CabinManager.find(game.level, min);
    }

    static CompoundTag lastData(String flag) {
        // Walks the sent packets from newest to oldest, so the first match is the latest Data with
        // the flag set; if none has the flag, it returns null.
        for (int i = Network.sent.size() - 1; i >= 0; i--)
            if (Network.sent.get(i).payload() instanceof CabinPackets.Data data && data.tag().getBoolean(flag)) return data.tag();
        return null;
    }

    @Test
    void dataReaderBindsNamedSource() {
        var game = Play.game();
        CabinManager.Cabin cabin = cabinOnBody(188);
        assertNotNull(cabin);
        BlockPos depot = new BlockPos(188 * 16 + 10, 64, 190 * 16 + 4);
        // Clicking the depot with five reticle items places them on it, as the later empty-hand
        // click shows by taking five back.
        Play.place(depot, Play.item("create", "depot"));
        Play.click(depot, Direction.UP, new ItemStack(DrateBex.RETICLE_ITEM.get(), 5), false);
        Play.click(depot, Direction.UP, new ItemStack(DrateBex.DATA_READER.get()), false);
        var naming = assertInstanceOf(InstrumentScreen.Naming.class, Minecraft.getInstance().screen);
        for (char c : "Engine".toCharArray()) naming.charTyped(c, 0);
        // Clicks a fixed offset in the Naming panel, which is 330 by 170, centred in the window,
        // and kept at least 4 from the top.
        naming.mouseClicked((naming.width - 330) / 2 + 20, Math.max(4, (naming.height - 170) / 2) + 135, 0);
        // 10 is the NBT type id for compound tags, so getList reads each source as a compound.
        CompoundTag source = lastData("instruments").getList("sources", 10).getCompound(0);
        assertEquals("Engine", source.getString("name"));
        String name = new ItemStack(DrateBex.RETICLE_ITEM.get()).getHoverName().getString();
        // the depot's item handler gives the count, Create's item-name display source the name
        assertEquals(List.of(name + "=5 件", "ItemNameDisplaySource=" + name), values(source));
        // The empty-hand click takes the five items back, which leaves the depot empty for the
        // live reading below.
        Play.click(depot, Direction.UP, ItemStack.EMPTY, false);
        assertEquals(5, game.player.getMainHandItem().getCount());
        // powered, the cabin sends live readings to the player inside
        Play.click(new BlockPos(188 * 16 + 2, 65, 190 * 16 + 3), Direction.EAST, ItemStack.EMPTY, false);
        game.tick(20);
        // The live reading of the now empty depot is a single item entry.
        assertEquals(List.of("物品=空"), values(lastData("instruments").getList("sources", 10).getCompound(0)));
    }

    static List<String> values(CompoundTag source) {
        // Keeps the order of the values list, so the tests compare exact lists.
        return source.getList("values", 10).stream().map(v -> ((CompoundTag) v).getString("label") + "=" + ((CompoundTag) v).getString("value")).toList();
    }

    @Test
    void captureShowsDamage() {
        var game = Play.game();
        CabinManager.Cabin cabin = cabinOnBody(189);
        BlockPos meter = new BlockPos(189 * 16 + 10, 64, 190 * 16 + 4);
        Play.place(meter, DrateBex.RETICLE_ITEM.get());
        // An empty-hand click on the wall powers the cabin before the capture command is sent.
        Play.click(new BlockPos(189 * 16 + 2, 65, 190 * 16 + 3), Direction.EAST, ItemStack.EMPTY, false);
        // Command op 0 with an empty tag is expected to open an InstrumentScreen on the client.
        PacketDistributor.sendToServer(new InstrumentPackets.Command(cabin.anchor.getBlockPos(), 0, new CompoundTag()));
        var screen = assertInstanceOf(InstrumentScreen.class, Minecraft.getInstance().screen);
        // Clicks a fixed offset in the 330 by 260 panel, and the 40 ticks that follow let the
        // capture finish.
        screen.mouseClicked((screen.width - 330) / 2 + 20, Math.max(4, (screen.height - 260) / 2) + 50, 0);
        game.tick(40);
        CompoundTag panel = lastData("instruments");
        int total = panel.getInt("total");
        // The capture counts more blocks than the cabin's walls, because the meter outside them is
        // included, and at first every counted block is intact.
        assertTrue(total > cabin.shape.walls().size() && panel.getBoolean("ready"));
        assertEquals(total, panel.getInt("intact"));
        // Removing the meter leaves one counted block broken, so intact drops from total to total
        // - 1.
        game.level.removeBlock(meter, false);
        game.tick(40);
        panel = lastData("instruments");
        assertEquals(1, panel.getInt("broken"));
        assertEquals(total - 1, panel.getInt("intact"));
    }
}
