/*
 * Sets up a powered cabin view with another network's radar covering the cabin's body. The warning
 * status is level 1 while the body is merely in range and level 2 once that network locks it.
 * Reaching level 2 plays the lock clip of the selected warning sound pack. A radar warning
 * receiver placed on the body is then listed in the status. Create Radar's own lock sound, played
 * at that receiver, ends up as a null sound in the PlaySoundEvent listener. FlightHudTest.leave
 * runs once after all tests.
 */
package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.happysg.radar.block.arad.rwr.RadarWarningReceiverBlock;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;
import com.happysg.radar.block.radar.behavior.IRadar;
import com.happysg.radar.block.radar.track.RadarTrack;
import dev.dratebex.HighlightStructures;
import dev.dratebex.Play;
import dev.dratebex.RadarJobsTest;
import dev.dratebex.RenderPackets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A radar warning receiver on a cabin's body, the warning level it raises and the tone it gives. */
class WarningSoundsTest {
    @AfterAll
    static void leave() {
        FlightHudTest.leave();
    }

    @Test
    void aRadarCoveringTheCabinsBodyWarnsItsLockSoundsTheToneAndAReceiverOnTheBodySilencesCreateRadarsOwn() throws Exception {
        var game = Play.game();
        FlightHudTest.poweredView(322);
        Path sounds = Minecraft.getInstance().gameDirectory.toPath().resolve("omni-display-packs/sounds");
        // The selected warning sound pack is read from selected.txt in the game folder; clip 2 is
        // that pack's lock.ogg, matching warning level 2.
        assertEquals("ALR67", Files.readString(sounds.resolve("selected.txt")).trim());
        assertEquals(sounds.resolve("ALR67/lock.ogg"), WarningSoundPacks.clip(2).file());
        // Asks the server to set the radarWarnings filter to 1.
        PacketDistributor.sendToServer(new RenderPackets.FilterRequest("radarWarnings", 1));
        // Another network's radar on the ground has the cabin's body in range: that alone warns (level 1).
        BlockPos controller = new BlockPos(322 * 16 + 8, 64, 398 * 16 + 8);
        RadarJobsTest.network(controller);
        game.tick(8);
        assertEquals(1, RadarJobsTest.status().getInt("warning"));
        assertEquals(0, RadarJobsTest.status().getList("warningReceivers", 10).size());
        // A receiver placed on the body; the cabin looks for receivers on its body every 20 ticks.
        BlockPos receiver = new BlockPos(322 * 16 + 10, 64, 400 * 16 + 10);
        Play.place(receiver, RadarJobsTest.item(RadarWarningReceiverBlock.ID));
        // Twenty-four ticks cover at least one of the cabin's 20-tick scans for receivers.
        game.tick(24);
        // The receiver is reported at its block centre, hence the added 0.5.
        assertEquals(receiver.getX() + 0.5, RadarJobsTest.status().getList("warningReceivers", 10).getCompound(0).getDouble("x"));
        List<SoundInstance> heard = new ArrayList<>();
        // Records the sound of each PlaySoundEvent, so the last entry is what the latest play
        // attempt ended as.
        NeoForge.EVENT_BUS.addListener(PlaySoundEvent.class, event -> heard.add(event.getSound()));
        // That network locks the body, as its monitor would.
        String body = HighlightStructures.at(game.level, receiver).getUniqueId().toString();
        // The controller's radar is the block entity above it; its track for the body is picked
        // out by the body's sub-level id.
        RadarTrack track = ((IRadar) game.level.getBlockEntity(controller.above())).getTracks().stream()
                .filter(t -> t.id().equals(body)).findFirst().orElseThrow();
        ((NetworkFiltererBlockEntity) game.level.getBlockEntity(controller)).receiveSelectedTargetFromMonitor(track, List.of());
        game.tick(8);
        assertEquals(2, RadarJobsTest.status().getInt("warning"));
        // The mod's own lock tone is the last sound heard.
        assertEquals("radar_warning.lock", heard.getLast().getLocation().getPath());
        // Plays Create Radar's own rwr.lock sound at the receiver's centre, through an anonymous
        // sound instance whose initializer sets the position fields.
        Minecraft.getInstance().getSoundManager().play(new AbstractSoundInstance(SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("create_radar", "rwr.lock")), SoundSource.BLOCKS, SoundInstance.createUnseededRandom()) {
            { x = receiver.getX() + 0.5; y = receiver.getY() + 0.5; z = receiver.getZ() + 0.5; }
        });
        // A null last entry means the event's sound was replaced with null, so it does not play;
        // the receiver on the body silences it.
        assertNull(heard.getLast());
    }
}
