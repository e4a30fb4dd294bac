package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.block.radar.track.TrackCategory;
import com.mojang.blaze3d.platform.InputConstants;
import dev.dratebex.Play;
import dev.dratebex.RadarJobsTest;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 27: radar contacts from the server plotted by the overlay, and the use key locking the one looked at. */
class RadarOverlayTest {
    @AfterAll
    static void leave() {
        FlightHudTest.leave();
    }

    @Test
    void contactsFromTheServerArePlottedAndTheUseKeyLocksOne() {
        var game = Play.game();
        FlightHudTest.poweredView(323);
        BlockPos controller = new BlockPos(323 * 16 + 2, 64, 400 * 16 + 16);
        game.level.setBlock(controller, RadarJobsTest.FILTERER.defaultBlockState(), 3);
        game.level.setBlock(controller.above(), RadarJobsTest.RADAR.defaultBlockState(), 3);
        NetworkData.get(game.level).getOrCreateGroup(game.level.dimension(), controller).radarPos = controller.above();
        ItemStack link = new ItemStack(RadarJobsTest.LINK);
        CompoundTag pairing = new CompoundTag();
        pairing.put("SelectedFiltererPos", NbtUtils.writeBlockPos(controller));
        link.set(DataComponents.CUSTOM_DATA, CustomData.of(pairing));
        Play.click(new BlockPos(323 * 16 + 2, 65, 400 * 16 + 3), Direction.WEST, link, false);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        RadarTrack ship = new RadarTrack(UUID.randomUUID().toString(), game.player.getEyePosition().add(0, 0, 100), Vec3.ZERO,
                game.level.getGameTime(), TrackCategory.SABLE, "Sable:ship", 2);
        ((RadarJobsTest.Radar) game.level.getBlockEntity(controller.above())).tracks.add(ship);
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
