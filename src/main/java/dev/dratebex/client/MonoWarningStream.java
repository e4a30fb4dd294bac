/*
 * Wraps a 16-bit PCM audio stream and presents it as mono, downmixing stereo by averaging each
 * pair of samples. The constructor rejects any other sample size or channel count and closes the
 * source before throwing, while mono input passes through unchanged.
 */
package dev.dratebex.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

public final class MonoWarningStream implements AudioStream {
    private final AudioStream source; private final AudioFormat format; private final int channels;
    public MonoWarningStream(AudioStream source) throws IOException {
        this.source = source; var original = source.getFormat(); channels = original.getChannels();
        if (original.getSampleSizeInBits() != 16 || channels < 1 || channels > 2) { source.close(); throw new IOException("Warning audio requires mono/stereo 16-bit PCM"); }
        format = new AudioFormat(original.getSampleRate(),16,1,true,original.isBigEndian());
    }
    @Override public AudioFormat getFormat() { return format; }
    @Override public ByteBuffer read(int outputBytes) throws IOException {
        // Reads outputBytes per channel, at least 2, so the stereo output comes out near the
        // requested size.
        var input = source.read(Math.max(2, outputBytes) * channels);
        if (channels == 1) return input;
        input.order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        var output = BufferUtils.createByteBuffer(input.remaining() / 4 * 2).order(input.order());
        while (input.remaining() >= 4) output.putShort((short)((input.getShort()+input.getShort())/2));
        return output.flip();
    }
    @Override public void close() throws IOException { source.close(); }
}
