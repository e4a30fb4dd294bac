package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import dev.dratebex.client.InstrumentScreen;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Network;

/** Jobs 13 and 14: the data reader and the instrument capture with its damage diagram. */
class InstrumentJobsTest {
    /** A cabin of displays on a new Sable body whose plot is the chunk at (chunkX, 190); the player stands inside. */
    static CabinManager.Cabin cabinOnBody(int chunkX) {
        var game = Play.game();
        SubLevelContainer.getContainer(game.level).add(new ServerSubLevel(game.level, UUID.randomUUID(), new ChunkPos(chunkX, 190), 1));
        BlockPos min = new BlockPos(chunkX * 16 + 2, 64, 190 * 16 + 2);
        Play.shell(min, min.offset(2, 3, 2), DrateBex.ITEM.get());
        game.tick(20);
        game.player.setPos(min.getX() + 1.5, 65, min.getZ() + 1.5);
        return CabinManager.find(game.level, min);
    }

    static CompoundTag lastData(String flag) {
        for (int i = Network.sent.size() - 1; i >= 0; i--)
            if (Network.sent.get(i).payload() instanceof CabinPackets.Data data && data.tag().getBoolean(flag)) return data.tag();
        return null;
    }

    @Test
    void dataReaderBindsNamedSource() {
        CabinManager.Cabin cabin = cabinOnBody(188);
        assertNotNull(cabin);
        BlockPos meter = new BlockPos(188 * 16 + 10, 64, 190 * 16 + 4);
        Play.place(meter, DrateBex.RETICLE_ITEM.get());
        // Create would register display sources for its gauges; here one for the projector block.
        DisplaySource.BY_BLOCK.register(DrateBex.RETICLE.get(), List.of(new DisplaySource() {
            @Override public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
                return List.of(Component.literal("42 rpm"));
            }
        }));
        Play.click(meter, Direction.UP, new ItemStack(DrateBex.DATA_READER.get()), false);
        var naming = assertInstanceOf(InstrumentScreen.Naming.class, Minecraft.getInstance().screen);
        for (char c : "Engine".toCharArray()) naming.charTyped(c, 0);
        naming.mouseClicked((naming.width - 330) / 2 + 20, Math.max(4, (naming.height - 170) / 2) + 135, 0);
        CompoundTag source = lastData("instruments").getList("sources", 10).getCompound(0);
        assertEquals("Engine", source.getString("name"));
        assertEquals("42 rpm", source.getList("values", 10).getCompound(0).getString("value"));
    }

    @Test
    void captureShowsDamage() {
        var game = Play.game();
        CabinManager.Cabin cabin = cabinOnBody(189);
        BlockPos meter = new BlockPos(189 * 16 + 10, 64, 190 * 16 + 4);
        Play.place(meter, DrateBex.RETICLE_ITEM.get());
        Play.click(new BlockPos(189 * 16 + 2, 65, 190 * 16 + 3), Direction.EAST, ItemStack.EMPTY, false);
        PacketDistributor.sendToServer(new InstrumentPackets.Command(cabin.anchor.getBlockPos(), 0, new CompoundTag()));
        var screen = assertInstanceOf(InstrumentScreen.class, Minecraft.getInstance().screen);
        screen.mouseClicked((screen.width - 330) / 2 + 20, Math.max(4, (screen.height - 260) / 2) + 50, 0);
        game.tick(40);
        CompoundTag panel = lastData("instruments");
        int total = panel.getInt("total");
        assertTrue(total > cabin.shape.walls().size() && panel.getBoolean("ready"));
        assertEquals(total, panel.getInt("intact"));
        game.level.removeBlock(meter, false);
        game.tick(40);
        panel = lastData("instruments");
        assertEquals(1, panel.getInt("broken"));
        assertEquals(total - 1, panel.getInt("intact"));
    }
}
