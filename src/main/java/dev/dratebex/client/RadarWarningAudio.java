/*
 * Client-side radar warning audio that keeps the latest cabin packet (cabin id, warning level 0–3,
 * indicator bits and receiver positions) in static fields. Each client tick compares the level
 * that valid() allows with the level now playing, then stops, restarts or reschedules a Tone to
 * match. Tone decodes its clip from WarningSoundPacks on an IO pool and stops itself once the
 * stored warning no longer matches its level. nativeSound cancels create_radar warning sounds that
 * start within two blocks of any receiver.
 */
package dev.dratebex.client;

import com.mojang.logging.LogUtils;

import dev.dratebex.CabinPackets;
import dev.dratebex.CabinSettings;
import dev.dratebex.region.WarningIndicators;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.LoopingAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Plays the radar warning tone for the active cabin and suppresses create_radar
 * warning sounds played near the cabin's receivers.
 */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class RadarWarningAudio {
    private static Object world;
    private static UUID cabin;
    /**
     * Long.MIN_VALUE makes gameTime - received wrap to a negative number until the first packet
     * arrives, which the >= 0 check in indicators() rejects.
     */
    private static long received = Long.MIN_VALUE;
    /**
     * Game tick before which a level-1 tone may not start again; 0 lets the next tick start one at
     * once.
     */
    private static long nextScan;
    private static long startedAt;
    private static long packRevision;
    /**
     * Last received level clamped to 0..3, where 0 means no warning.
     */
    private static int warning;
    /**
     * Level of the tone currently started, or 0; stop() resets it so the next tick can start a
     * fresh tone.
     */
    private static int playing;
    private static int indicators;
    private static Tone sound;
    private static List<Vec3> receivers = List.of();

    /**
     * Ignores packets without a cabin UUID or with no level loaded, leaving the previous state in
     * place.
     */
    public static void receive(CabinPackets.Data data) {
        Minecraft minecraft = Minecraft.getInstance();
        CompoundTag tag = data.tag();
        if (minecraft.level == null || !tag.hasUUID("cabin")) {
            return;
        }
        // A new world or cabin stops the old tone and clears nextScan, so the new cabin's tone can
        // start on the next tick.
        if (world != minecraft.level || !tag.getUUID("cabin").equals(cabin)) {
            stop();
            nextScan = 0L;
        }
        world = minecraft.level;
        cabin = tag.getUUID("cabin");
        received = minecraft.level.getGameTime();
        warning = Math.clamp(tag.getInt("warning"), 0, 3);
        // An explicit indicator value is masked to its low three bits (13 & 7 = 5); without one
        // the bits are derived from the warning level.
        indicators = tag.contains("warningIndicators") ? tag.getInt("warningIndicators") & 7
                : WarningIndicators.fromLevel(warning);
        List<Vec3> next = new ArrayList<>();
        // Each receiver entry is read as a compound of x, y and z doubles.
        for (Tag value : tag.getList("warningReceivers", Tag.TAG_COMPOUND)) {
            CompoundTag position = (CompoundTag) value;
            next.add(new Vec3(position.getDouble("x"), position.getDouble("y"), position.getDouble("z")));
        }
        // An immutable copy is stored so nativeSound never sees a half-built list.
        receivers = List.copyOf(next);
    }

    /**
     * Returns the bits only while a powered display shows this cabin and the packet is at most 12
     * ticks old: received at tick 100, bits show through tick 112 and 0 from tick 113.
     */
    public static int indicators() {
        Minecraft minecraft = Minecraft.getInstance();
        CabinSettings settings = DisplayRenderer.settings();
        return minecraft.level != null && world == minecraft.level && settings != null && settings.power
                && Objects.equals(settings.id, cabin)
                && minecraft.level.getGameTime() - received >= 0L
                && minecraft.level.getGameTime() - received <= 12L ? indicators : 0;
    }

    /**
     * Adds to the freshness window an active view, enabled sound packs and the server filter; a
     * filter without a radarWarnings key counts as allowed.
     */
    private static boolean valid() {
        Minecraft minecraft = Minecraft.getInstance();
        CabinSettings settings = DisplayRenderer.settings();
        return minecraft.level != null
                && minecraft.level == world
                && settings != null
                && settings.power
                && Objects.equals(settings.id, cabin)
                && DisplayRenderer.viewActive()
                && minecraft.level.getGameTime() - received <= 12L
                && WarningSoundPacks.enabled()
                && (!ServerRenderState.filter.contains("radarWarnings")
                || ServerRenderState.filter.getBoolean("radarWarnings"));
    }

    /**
     * finish() stops the tone itself before the sound manager is told to stop it, and clearing
     * playing forces the next tick to re-evaluate.
     */
    private static void stop() {
        Minecraft minecraft = Minecraft.getInstance();
        if (sound != null) {
            sound.finish();
            minecraft.getSoundManager().stop(sound);
        }
        sound = null;
        playing = 0;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        WarningSoundPacks.initialize(minecraft.gameDirectory.toPath());
        // Sound packs are refreshed every 40 game ticks.
        if (minecraft.level != null && minecraft.level.getGameTime() % 40L == 0L) {
            WarningSoundPacks.refresh();
        }
        // A new pack revision restarts the tone so the updated clip is used.
        if (packRevision != WarningSoundPacks.revision) {
            stop();
            packRevision = WarningSoundPacks.revision;
            nextScan = 0L;
        }
        // desired is 0 whenever valid() fails, so a level change or loss of validity both stop the
        // current tone.
        int desired = valid() ? warning : 0;
        if (desired != playing) {
            stop();
            nextScan = 0L;
        }
        if (desired == 0) {
            // The stored level is dropped once the world differs from the packet's world, so an
            // old level is not replayed later.
            warning = minecraft.level == world ? warning : 0;
            return;
        }
        playing = desired;
        // Forgets tones that have stopped, or that the manager no longer reports active once 20
        // ticks have passed since start, so a tone not yet active is kept.
        if (sound != null
                && (sound.isStopped() || minecraft.level.getGameTime() - startedAt > 20L
                && !minecraft.getSoundManager().isActive(sound))) {
            sound = null;
        }
        long now = minecraft.level.getGameTime();
        // Levels 2 and 3 restart as soon as their loop is gone; level 1 waits for nextScan, e.g.
        // started at tick 500 with interval 60, next at 560.
        if (sound == null && (desired > 1 || now >= nextScan)) {
            WarningSoundPacks.Clip clip = WarningSoundPacks.clip(desired);
            // A zero-volume clip plays nothing but still schedules nextScan.
            if (clip.volume() > 0.0F) {
                sound = new Tone(desired, clip);
                startedAt = now;
                minecraft.getSoundManager().play(sound);
            }
            nextScan = now + clip.interval();
        }
    }

    @SubscribeEvent
    public static void nativeSound(PlaySoundEvent event) {
        if (!valid() || receivers.isEmpty() || event.getSound() == null) {
            return;
        }
        SoundInstance source = event.getSound();
        ResourceLocation location = source.getLocation();
        // Only these four create_radar warning paths are intercepted; any other sound passes
        // through unchanged.
        if (!location.getNamespace().equals("create_radar") || !Set.of("rwr.lock", "rwr.in_range", "rwr.sweep", "rwr.engaged").contains(location.getPath())) {
            return;
        }
        Vec3 sourcePosition = new Vec3(source.getX(), source.getY(), source.getZ());
        // Squared distance below 4.0 means within 2 blocks of a receiver; setting the sound to
        // null cancels it.
        if (receivers.stream().anyMatch(receiver -> receiver.distanceToSqr(sourcePosition) < 4.0)) {
            event.setSound(null);
        }
    }

    /**
     * Listener-relative warning tone for one warning level; loops above level 1
     * and stops itself once the warning no longer applies.
     */
    private static final class Tone extends AbstractTickableSoundInstance {
        private final int level;
        private final WarningSoundPacks.Clip clip;

        Tone(int level, WarningSoundPacks.Clip clip) {
            // The event id only names the sound; getStream supplies the audio. Relative,
            // unattenuated and at 0,0,0, it plays at the listener at constant volume.
            super(SoundEvent.createVariableRangeEvent(ResourceLocation
                    .fromNamespaceAndPath("omni_display", "radar_warning." + clip.builtin())), SoundSource.BLOCKS,
                    SoundInstance.createUnseededRandom());
            this.level = level;
            this.clip = clip;
            volume = clip.volume();
            pitch = 1.0F;
            looping = level > 1;
            relative = true;
            attenuation = Attenuation.NONE;
            x = 0;
            y = 0;
            z = 0;
        }

        @Override
        public void tick() {
            // Stops when the cabin state becomes invalid or a packet changes the level away from
            // this tone's level.
            if (!valid() || warning != level) {
                stop();
            }
        }

        /**
         * Exposes the protected stop() to the outer class.
         */
        void finish() {
            stop();
        }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound,
                boolean looping) {
            // Decoding runs on the non-critical IO pool; a looping tone wraps the decoder in
            // LoopingAudioStream.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    InputStream stream = WarningSoundPacks.open(clip);
                    try {
                        return new MonoWarningStream(looping ? new LoopingAudioStream(JOrbisAudioStream::new, stream)
                                : new JOrbisAudioStream(stream));
                    } catch (Exception exception) {
                        // Closes the opened input if building the decoder fails, then rethrows to
                        // the outer handler, which logs and fails the future.
                        stream.close();
                        throw exception;
                    }
                } catch (Exception exception) {
                    LogUtils.getLogger().error("Radar warning audio decode failed: {}", clip.builtin(), exception);
                    throw new CompletionException(exception);
                }
            }, Util.nonCriticalIoPool());
        }
    }
}
