// Stand-in for Minecraft's AbstractTexture (not served here): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.concurrent.atomic.AtomicInteger;

/** A texture with an id (counted, not a GL name). */
public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();

    public int getId() {
        return id;
    }

    public void setFilter(boolean blur, boolean mipmap) {
    }

    @Override
    public void close() {
    }
}
