// Stand-in for Minecraft's SoundInstance (not served here): only what the mod calls.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    ResourceLocation getLocation();

    double getX();

    double getY();

    double getZ();

    /**
     * This stub completes with null; Minecraft's default streams the sound from the buffer
     * library.
     */
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return CompletableFuture.completedFuture(null);
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
