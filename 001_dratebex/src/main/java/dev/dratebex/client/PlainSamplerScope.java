package dev.dratebex.client;

import org.lwjgl.opengl.GL30;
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
        for (int unit = 0; unit < units; unit++) {
            saved[unit] = GL30.glGetIntegeri(GL33.GL_SAMPLER_BINDING, unit);
            GL33.glBindSampler(unit, 0);
        }
    }

    @Override
    public void close() {
        for (int unit = 0; unit < saved.length; unit++)
            GL33.glBindSampler(unit, saved[unit]);
    }
}
