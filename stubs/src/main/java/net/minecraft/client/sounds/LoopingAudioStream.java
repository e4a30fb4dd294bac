// Stand-in for Minecraft's LoopingAudioStream (not served here): only what the mod calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public class LoopingAudioStream implements AudioStream {
    private final AudioStream stream;

    public LoopingAudioStream(AudioStreamProvider provider, InputStream input) throws IOException {
        this.stream = provider.create(input);
    }

    @Override
    public AudioFormat getFormat() {
        return stream.getFormat();
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        // This stub never loops, unlike Minecraft's, which rewinds the input and reopens the
        // stream when it runs dry.
        return stream.read(size);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @FunctionalInterface
    public interface AudioStreamProvider {
        AudioStream create(InputStream input) throws IOException;
    }
}
