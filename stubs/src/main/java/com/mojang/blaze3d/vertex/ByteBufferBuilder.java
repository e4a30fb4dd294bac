// Stand-in for Minecraft's ByteBufferBuilder (not served here): only what the mod calls.
package com.mojang.blaze3d.vertex;

/** Holds no memory here: vertices are only counted by BufferBuilder. */
public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
