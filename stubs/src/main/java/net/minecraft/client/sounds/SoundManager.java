// Stand-in for Minecraft's SoundManager (not served here): only what the mod calls.
package net.minecraft.client.sounds;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Keeps the playing sounds (nothing is heard); a stopped tickable sound is no longer active. */
public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    /** Plays the sound that NeoForge's PlaySoundEvent leaves (none when a listener took it away). */
    public void play(SoundInstance sound) {
        SoundInstance played = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound)).getSound();
        if (played != null) playing.add(played);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound) && !(sound instanceof TickableSoundInstance tickable && tickable.isStopped());
    }
}
