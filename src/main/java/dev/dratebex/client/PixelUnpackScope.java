/*
 * Wraps CPU-side texture uploads so that earlier pixel-store settings or a bound unpack buffer
 * cannot change how the pixel data is read. It is meant for try-with-resources: the constructor
 * saves and overrides the state, and close writes the saved values back.
 */
package dev.dratebex.client;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

/** Resets OpenGL's pixel unpack state and unbinds the pixel-unpack buffer, restoring both on close. */
public final class PixelUnpackScope implements AutoCloseable {
    private static final int[] KEYS = {
            GL11.GL_UNPACK_ALIGNMENT,
            GL11.GL_UNPACK_ROW_LENGTH,
            GL11.GL_UNPACK_SKIP_PIXELS,
            GL11.GL_UNPACK_SKIP_ROWS,
            GL11.GL_UNPACK_SWAP_BYTES,
            GL11.GL_UNPACK_LSB_FIRST,
            GL12.GL_UNPACK_IMAGE_HEIGHT,
            GL12.GL_UNPACK_SKIP_IMAGES
    };
    private final int[] saved = new int[KEYS.length];
    /**
     * This field is set before the constructor body runs the unbind, so close restores the binding
     * that was active on entry.
     */
    private final int buffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);

    public PixelUnpackScope() {
        for (int index = 0; index < KEYS.length; index++)
            saved[index] = GL11.glGetInteger(KEYS[index]);
        // Unbind so uploads read from client memory.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        for (int key : KEYS)
            GL11.glPixelStorei(key, key == GL11.GL_UNPACK_ALIGNMENT ? 1 : 0);
    }

    @Override
    public void close() {
        for (int index = 0; index < KEYS.length; index++)
            GL11.glPixelStorei(KEYS[index], saved[index]);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, buffer);
    }
}
