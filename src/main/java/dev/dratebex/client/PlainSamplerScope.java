package dev.dratebex.client;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL33;

/**
 * Unbinds sampler objects from the first texture units so textures use their
 * own sampling state, restoring the previous bindings on close.
 */
public final class PlainSamplerScope implements AutoCloseable {
    private final int[] saved;

    /**
     * units must not exceed the context's texture unit count; each unit's previous binding is
     * saved before it is cleared.
     */
    public PlainSamplerScope(int units) {
        saved = new int[units];
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (int unit = 0; unit < units; unit++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            saved[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            GL33.glBindSampler(unit, 0);
        }
        GL13.glActiveTexture(active);
    }

    @Override
    public void close() {
        for (int unit = 0; unit < saved.length; unit++)
            GL33.glBindSampler(unit, saved[unit]);
    }
}
