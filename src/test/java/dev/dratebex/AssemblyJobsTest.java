/*
 * Integration tests that drive a running game through Play and check that panel masks, panel host
 * ids and cabin settings survive block moves. The first moves and turns a cabin with a Create
 * contraption. The second moves blocks with a Sable assembly, then saves and loads a plot. The
 * third checks how nested PanelStore transfers interact with plain block changes. Each test
 * replays by hand, in the same order, the calls the named mixin makes.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.StructureTransform;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Panels and cabin data carried through Create contraptions, Sable assembly and plots. */
class AssemblyJobsTest {
    /**
     * A face's bit in a panel mask: a face whose 3D data value is 2 gives 1 << 2 = 4.
     */
    static int bit(Direction face) { return 1 << face.get3DDataValue(); }

    @Test
    void contraptionCarriesPanelsAndCabinSettings() {
        var game = Play.game();
        var level = game.level;
        // The reticle sits at min + (3, 0, 1), one column past the shell's x range of 0..2, so it
        // is a paneled projector standing beside the cabin.
        BlockPos min = new BlockPos(4300, 64, 4300), reticle = min.offset(3, 0, 1);
        Play.shell(min, min.offset(2, 2, 2), DrateBex.ITEM.get());
        Play.place(reticle, DrateBex.RETICLE_ITEM.get());
        Play.click(reticle, Direction.NORTH, new ItemStack(DrateBex.PANEL_ITEM.get()), false);
        // The player is moved into the interior cell (1, 1, 1), and five ticks pass before the
        // settings action is sent to the cabin.
        game.player.setPos(4301.5, 65, 4301.5);
        game.tick(5);
        PacketDistributor.sendToServer(new CabinPackets.Action(min, 7, 90));
        assertEquals(90, CabinManager.find(level, min).settings.heading);

        // The anonymous subclass gives the loop below a single call that captures a block and adds
        // it to the contraption.
        var contraption = new Contraption() {
            void take(BlockPos pos) { addBlock(level, pos, capture(level, pos)); }
        };
        contraption.anchor = min;
        // What MovingPanelTransferMixin adds: panel data captured relative to the anchor, pulled out before removal, restored after placing.
        Map<BlockPos, CompoundTag> carried = new HashMap<>();
        // The 36 indices cover x 0..3 and y, z 0..2. For example, i = 28 gives (28 / 9, 28 / 3 %
        // 3, 28 % 3) = (3, 0, 1), which is the reticle; air cells are skipped.
        for (int i = 0; i < 36; i++) {
            BlockPos pos = min.offset(i / 9, i / 3 % 3, i % 3);
            if (level.getBlockState(pos).isAir()) continue;
            CompoundTag panel = PanelStore.movingData(level, pos);
            // Both the key and the panel's own positions are made relative to the anchor, so they
            // can be re-applied through the transform wherever the blocks land.
            if (panel != null) carried.put(pos.subtract(min), PanelBlueprint.map(panel, p -> p.subtract(min)));
            contraption.take(pos);
        }
        // The panels are pulled out before the blocks are removed. The third test shows that a
        // block change made outside a transfer drops a panel as an item.
        carried.keySet().forEach(local -> PanelStore.extractMoving(level, local.offset(min)));
        contraption.removeBlocksFromWorld(level, min);
        // A turn of 1 about Y, placed at (4320, 64, 4300); the reticle's north panel must come out
        // facing west, as checked below.
        var transform = new StructureTransform(new BlockPos(4320, 64, 4300), Direction.Axis.Y, 1);
        contraption.addBlocksToWorld(level, transform);
        carried.forEach((local, tag) -> PanelStore.restoreMoving(level, transform.apply(local), local, tag, transform));
        // The checks read the client level as well, so time is given for the server's changes to
        // reach it.
        game.tick(20);

        BlockPos moved = transform.apply(reticle.subtract(min));
        assertEquals(0, PanelStore.mask(Minecraft.getInstance().level, reticle));
        assertEquals(bit(Direction.WEST), PanelStore.mask(level, moved));
        assertEquals(bit(Direction.WEST), PanelStore.mask(Minecraft.getInstance().level, moved));
        // transform.apply(ZERO) is where the anchor min landed, so the cabin must be found at that
        // position with its heading of 90.
        CabinManager.Cabin cabin = CabinManager.find(level, transform.apply(BlockPos.ZERO));
        assertNotNull(cabin);
        assertEquals(90, cabin.settings.heading);
    }

    /** A projector with a screen panel on its north face. */
    static BlockPos paneled(BlockPos pos) {
        Play.place(pos, DrateBex.RETICLE_ITEM.get());
        Play.click(pos, Direction.NORTH, new ItemStack(DrateBex.PANEL_ITEM.get()), false);
        return pos;
    }

    @Test
    void sableAssemblyAndPlotsCarryPanelsTurned() {
        var game = Play.game();
        var level = game.level;
        // The cabin shell is built 4 blocks south of the projector, so its blocks and the
        // projector move in one assembly.
        BlockPos from = paneled(new BlockPos(4400, 64, 4400)), to = new BlockPos(4420, 64, 4400), cabin = from.offset(0, 0, 4);
        Play.shell(cabin, cabin.offset(2, 2, 2), DrateBex.ITEM.get());
        game.tick(20);
        UUID id = PanelStore.hostAt(level, from).settings.id, cabinId = CabinManager.find(level, cabin).settings.id;
        assertNotNull(id);
        List<BlockPos> blocks = new ArrayList<>(List.of(from));
        // Index 13 is (13 / 9, 13 / 3 % 3, 13 % 3) = (1, 1, 1), the air interior; the other 26
        // indices are the shell's walls.
        for (int i = 0; i < 27; i++) if (i != 13) blocks.add(cabin.offset(i / 9, i / 3 % 3, i % 3));
        // what PanelAssemblyMixin runs at the head and return of moveBlocks
        var transform = new SubLevelAssemblyHelper.AssemblyTransform(level, from, to, Rotation.CLOCKWISE_90);
        List<CompoundTag> captured = PanelStore.capture(level, blocks);
        PanelStore.beginTransfer();
        SubLevelAssemblyHelper.moveBlocks(level, transform, blocks);
        // endTransfer sits in finally, so a transfer that throws still closes the transfer it
        // opened.
        try {
            PanelStore.transfer(level, transform, captured);
        } finally {
            PanelStore.endTransfer();
        }
        assertEquals(0, PanelStore.mask(Minecraft.getInstance().level, from));
        assertEquals(bit(Direction.EAST), PanelStore.mask(Minecraft.getInstance().level, to));
        assertEquals(id, PanelStore.hostAt(level, to).settings.id);
        game.tick(20);
        assertEquals(cabinId, CabinManager.find(level, transform.apply(cabin)).settings.id, "the cabin's blocks carry its settings");

        // what PanelPlotMixin adds to the plot's save and load: panels relative to the plot; a copy drops runtime ids
        ServerLevelPlot plot = new ServerSubLevel(level, UUID.randomUUID(), new ChunkPos(to), 1).getPlot();
        CompoundTag saved = plot.save();
        PanelStore.savePlot(plot, saved);
        // Three targets 32, 64 and 96 blocks east. Only loaded and copied get a projector, so
        // missing has no host to receive the panel.
        BlockPos loaded = to.offset(32, 0, 0), copied = to.offset(64, 0, 0), missing = to.offset(96, 0, 0);
        for (BlockPos pos : List.of(loaded, copied)) Play.place(pos, DrateBex.RETICLE_ITEM.get());
        PanelStore.loadPlot(new ServerSubLevel(level, UUID.randomUUID(), new ChunkPos(loaded), 1).getPlot(), saved);
        // Loading inside a schematic serialization context counts as a copy: the panel is kept,
        // but its host id is null, as the assertion at 594 checks.
        new SubLevelSchematicSerializationContext().run(() ->
                PanelStore.loadPlot(new ServerSubLevel(level, UUID.randomUUID(), new ChunkPos(copied), 1).getPlot(), saved));
        PanelStore.loadPlot(new ServerSubLevel(level, UUID.randomUUID(), new ChunkPos(missing), 1).getPlot(), saved);
        assertEquals(bit(Direction.EAST), PanelStore.mask(level, loaded));
        assertEquals(id, PanelStore.hostAt(level, loaded).settings.id);
        assertEquals(bit(Direction.EAST), PanelStore.mask(level, copied));
        assertNull(PanelStore.hostAt(level, copied).settings.id);
        assertEquals(0, PanelStore.mask(level, missing));
    }

    @Test
    void blockChangesDropPanelsOutsideATransfer() {
        var game = Play.game();
        var level = game.level;
        BlockPos pos = paneled(new BlockPos(4400, 64, 4420));
        // Two begins and one end leave one transfer still open, so the block change at 606 keeps
        // the panel. The second end closes it.
        PanelStore.beginTransfer();
        PanelStore.beginTransfer();
        PanelStore.endTransfer();
        PanelStore.blockChanged(level, pos);
        PanelStore.endTransfer();
        assertEquals(bit(Direction.NORTH), PanelStore.mask(level, pos));
        // The moving data is read while the panel is still there, so it can be restored after the
        // drop.
        CompoundTag moving = PanelStore.movingData(level, pos);
        PanelStore.blockChanged(level, pos);
        // Outside any transfer, the block change clears the mask and spawns exactly one item
        // entity at the block.
        assertEquals(0, PanelStore.mask(level, pos));
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(pos)).size());
        // Rotation 0 at the origin leaves positions and faces as they are.
        var transform = new StructureTransform(BlockPos.ZERO, Direction.Axis.Y, 0);
        BlockPos air = pos.offset(0, 1, 0);
        PanelStore.restoreMoving(level, air, air, moving, transform);
        PanelStore.restoreMoving(level, pos, pos, moving, transform);
        // Restoring onto air leaves no panel, while the original projector gets its north panel
        // back.
        assertEquals(0, PanelStore.mask(level, air));
        assertEquals(bit(Direction.NORTH), PanelStore.mask(level, pos));
    }
}
