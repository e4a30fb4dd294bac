package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.datalink.DataLinkBlock;
import com.happysg.radar.block.datalink.DataLinkBlockItem;
import com.happysg.radar.block.radar.behavior.IRadar;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.block.radar.track.TrackCategory;
import com.mojang.blaze3d.platform.InputConstants;
import dev.dratebex.Play;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 27: radar contacts from the server plotted by the overlay, and the use key locking the one looked at. */
class RadarOverlayTest {
    interface Make { BlockEntity make(BlockEntityType<?> type, BlockPos pos, BlockState state); }

    /** A block hosting one of Create Radar's block entities, as that mod's blocks do. */
    static final class Host extends Block implements EntityBlock {
        BlockEntityType<?> type;

        Host(Make make) {
            super(BlockBehaviour.Properties.of());
            type = new BlockEntityType<>((pos, state) -> make.make(type, pos, state), Set.of(this), null);
        }

        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return type.create(pos, state); }
    }

    static final class Radar extends BlockEntity implements IRadar {
        final List<RadarTrack> tracks = new ArrayList<>();
        Radar(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
        @Override public boolean isRunning() { return true; }
        @Override public Collection<RadarTrack> getTracks() { return tracks; }
        @Override public BlockPos getWorldPos() { return getBlockPos(); }
        @Override public double getRange() { return 256; }
    }

    @AfterAll
    static void leave() {
        FlightHudTest.leave();
    }

    @Test
    void contactsFromTheServerArePlottedAndTheUseKeyLocksOne() {
        var game = Play.game();
        FlightHudTest.poweredView(323);
        BlockPos controller = new BlockPos(323 * 16 + 2, 64, 400 * 16 + 16);
        game.level.setBlock(controller, new Host(NetworkFiltererBlockEntity::new).defaultBlockState(), 3);
        game.level.setBlock(controller.above(), new Host(Radar::new).defaultBlockState(), 3);
        NetworkData.get(game.level).getOrCreateGroup(game.level.dimension(), controller).radarPos = controller.above();
        ItemStack link = new ItemStack(new DataLinkBlockItem(new DataLinkBlock(BlockBehaviour.Properties.of()), new Item.Properties()));
        CompoundTag pairing = new CompoundTag();
        pairing.put("SelectedFiltererPos", NbtUtils.writeBlockPos(controller));
        link.set(DataComponents.CUSTOM_DATA, CustomData.of(pairing));
        Play.click(new BlockPos(323 * 16 + 2, 65, 400 * 16 + 3), Direction.WEST, link, false);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        RadarTrack ship = new RadarTrack(UUID.randomUUID().toString(), game.player.getEyePosition().add(0, 0, 100), Vec3.ZERO,
                game.level.getGameTime(), TrackCategory.SABLE, "Sable:ship", 2);
        ((Radar) game.level.getBlockEntity(controller.above())).tracks.add(ship);
        game.tick(8);
        assertTrue(DisplayRenderer.settings().mouseLock && RadarOverlay.linked() && !RadarOverlay.locked());
        assertEquals(List.of(ship.id()), RadarOverlay.plot(game.level.getGameTime()).stream().map(RadarOverlay.PlotPoint::id).toList());
        assertFalse(RadarOverlay.plot(game.level.getGameTime()).getFirst().selected());
        // Looking south, at the ship.
        Minecraft.getInstance().player.setYRot(0);
        Minecraft.getInstance().player.setXRot(0);
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(1, InputConstants.PRESS));
        game.tick(4);
        assertTrue(RadarOverlay.locked() && RadarOverlay.plot(game.level.getGameTime()).getFirst().selected());
    }
}
