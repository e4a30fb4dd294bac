package dev.dratebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.dratebex.CabinManager;
import dev.dratebex.CabinPackets;
import dev.dratebex.Play;
import dev.dratebex.RenderPackets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 25: the warning sound pack seeded on disk and the radar warning tone it gives in a cabin. */
class WarningSoundsTest {
    @AfterAll
    static void leave() {
        FlightHudTest.leave();
    }

    @Test
    void aLockWarningPlaysThePackToneAndSilencesCreateRadarsOwnNearAReceiver() throws Exception {
        var game = Play.game();
        CabinManager.Cabin cabin = FlightHudTest.poweredView(322);
        Path sounds = Minecraft.getInstance().gameDirectory.toPath().resolve("omni-display-packs/sounds");
        assertEquals("ALR67", Files.readString(sounds.resolve("selected.txt")).trim());
        assertEquals(sounds.resolve("ALR67/lock.ogg"), WarningSoundPacks.clip(2).file());
        PacketDistributor.sendToServer(new RenderPackets.FilterRequest("radarWarnings", 1));
        game.tick(10);
        List<SoundInstance> heard = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(PlaySoundEvent.class, event -> heard.add(event.getSound()));
        // The server's own status (every fourth tick) carries no warning on the stand-in: send one between two.
        while (game.level.getGameTime() % 4 != 2) game.tick(1);
        CompoundTag status = new CompoundTag(), receiver = new CompoundTag();
        ListTag receivers = new ListTag();
        receivers.add(receiver);
        status.putBoolean("radarStatus", true);
        status.putUUID("cabin", cabin.settings.id);
        status.putInt("warning", 2);
        receiver.putDouble("x", 5123.5);
        status.put("warningReceivers", receivers);
        PacketDistributor.sendToPlayer(game.player, new CabinPackets.Data(DisplayRenderer.anchor(), false, status));
        game.tick(1);
        assertEquals("radar_warning.lock", heard.getLast().getLocation().getPath());
        Minecraft.getInstance().getSoundManager().play(new AbstractSoundInstance(SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("create_radar", "rwr.lock")), SoundSource.BLOCKS, SoundInstance.createUnseededRandom()) {
            { x = 5123.5; }
        });
        assertNull(heard.getLast());
    }
}
