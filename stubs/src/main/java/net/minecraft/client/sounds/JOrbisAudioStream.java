// Stand-in for Minecraft's JOrbisAudioStream (not served here): only what the mod calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/** No Ogg decoder is served here: the stream keeps its input and yields silence (16-bit mono PCM). */
public class JOrbisAudioStream implements AudioStream {
    private static final AudioFormat FORMAT = new AudioFormat(44100.0F, 16, 1, true, false);
    private final InputStream input;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
    }

    @Override
    public AudioFormat getFormat() {
        return FORMAT;
    }

    @Override
    public ByteBuffer read(int size) {
        return ByteBuffer.allocateDirect(0);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
