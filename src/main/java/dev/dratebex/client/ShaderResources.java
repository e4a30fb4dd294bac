/*
 * Wraps raw OpenGL calls that snapshot, allocate, copy and free shader-visible resources described
 * by ShaderResourceHistory.Resource records. A target of 0 marks a buffer sized by bytes(); any
 * other target is a 1D, 2D, 3D or rectangle texture with one level. image() reads an existing
 * texture's level-0 size and internal format into a record. create() can then allocate a matching
 * object, copy() fills it from a source name, and delete() frees it by the same target rule. Each
 * method that rebinds a target restores the previous binding, and check() turns a pending GL error
 * into an IllegalStateException.
 */
package dev.dratebex.client;

import dev.dratebex.region.ShaderResourceHistory;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/** Raw OpenGL implementation of the target-independent shader resource backend. */
public final class ShaderResources implements ShaderResourceHistory.Backend {
    /**
     * Temporarily binds the texture to query its level-0 size and format, restoring the prior
     * binding in finally even when a query throws. The record gets a byte size of 0 because only
     * buffers use it.
     */
    public static ShaderResourceHistory.Resource image(int index, int texture, int target) {
        int previous = GL11.glGetInteger(binding(target));
        GL11.glBindTexture(target, texture);
        try {
            int width = GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_WIDTH);
            // A 1D texture has no height and only a 3D texture has depth, so both default to 1; a
            // 2D texture of 64 by 32 yields width 64, height 32, depth 1.
            int height = target == GL11.GL_TEXTURE_1D ? 1 : GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_HEIGHT);
            int depth = target == GL12.GL_TEXTURE_3D ? GL11.glGetTexLevelParameteri(target, 0, GL12.GL_TEXTURE_DEPTH) : 1;
            int format = GL11.glGetTexLevelParameteri(target, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
            check();
            // A name with no storage allocated reports zero size, which is rejected here rather
            // than producing a record that create() could not allocate.
            if (width <= 0 || height <= 0 || depth <= 0) {
                throw new IllegalStateException("Unallocated shader image");
            }
            return new ShaderResourceHistory.Resource(index, texture, target, width, height, depth, format, 0L);
        } finally {
            GL11.glBindTexture(target, previous);
        }
    }

    /**
     * Maps each supported texture target to the query that reads its current binding; any other
     * target, including the buffer marker 0, is rejected.
     */
    private static int binding(int target) {
        return switch (target) {
            case GL11.GL_TEXTURE_1D -> GL11.GL_TEXTURE_BINDING_1D;
            case GL11.GL_TEXTURE_2D -> GL11.GL_TEXTURE_BINDING_2D;
            case GL12.GL_TEXTURE_3D -> GL12.GL_TEXTURE_BINDING_3D;
            case GL31.GL_TEXTURE_RECTANGLE -> GL31.GL_TEXTURE_BINDING_RECTANGLE;
            default -> throw new IllegalArgumentException("Unsupported shader image target: " + target);
        };
    }

    @Override
    public int create(ShaderResourceHistory.Resource resource) {
        if (resource.target() == 0) {
            // Buffer path: only the copy-write binding point is touched, and the new name is
            // deleted before rethrowing if allocation or the error check fails.
            int previous = GL11.glGetInteger(GL31.GL_COPY_WRITE_BUFFER);
            int buffer = GL15.glGenBuffers();
            try {
                GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, buffer);
                GL15.glBufferData(GL31.GL_COPY_WRITE_BUFFER, resource.bytes(), GL15.GL_DYNAMIC_COPY);
                check();
                return buffer;
            } catch (RuntimeException exception) {
                GL15.glDeleteBuffers(buffer);
                throw exception;
            } finally {
                GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, previous);
            }
        }
        int previous = GL11.glGetInteger(binding(resource.target()));
        int texture = GL11.glGenTextures();
        try {
            GL11.glBindTexture(resource.target(), texture);
            // Allocates immutable storage with exactly one level, chosen by dimensionality, which
            // matches copy() addressing level 0 only.
            if (resource.target() == GL11.GL_TEXTURE_1D) {
                GL42.glTexStorage1D(resource.target(), 1, resource.format(), resource.width());
            } else if (resource.target() == GL12.GL_TEXTURE_3D) {
                GL42.glTexStorage3D(resource.target(), 1, resource.format(), resource.width(), resource.height(), resource.depth());
            } else {
                GL42.glTexStorage2D(resource.target(), 1, resource.format(), resource.width(), resource.height());
            }
            // Nearest filtering with the level range pinned to 0 keeps the single-level texture
            // complete for sampling; rectangle textures skip the level range settings.
            GL11.glTexParameteri(resource.target(), GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(resource.target(), GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            if (resource.target() != GL31.GL_TEXTURE_RECTANGLE) {
                GL11.glTexParameteri(resource.target(), GL12.GL_TEXTURE_BASE_LEVEL, 0);
                GL11.glTexParameteri(resource.target(), GL12.GL_TEXTURE_MAX_LEVEL, 0);
            }
            GL11.glTexParameteri(resource.target(), GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            if (resource.target() != GL11.GL_TEXTURE_1D) {
                GL11.glTexParameteri(resource.target(), GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            }
            // Turning comparison off keeps depth-format textures from being sampled as shadow
            // comparisons.
            GL11.glTexParameteri(resource.target(), GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            check();
            return texture;
        } catch (RuntimeException exception) {
            GL11.glDeleteTextures(texture);
            throw exception;
        } finally {
            GL11.glBindTexture(resource.target(), previous);
        }
    }

    @Override
    public void copy(ShaderResourceHistory.Resource resource, int source, int destination) {
        // The full barrier before makes earlier shader writes to the source visible to the copy,
        // and the one after makes the copied data visible to later shader access.
        GL42.glMemoryBarrier(GL42.GL_ALL_BARRIER_BITS);
        if (resource.target() == 0) {
            int previousRead = GL11.glGetInteger(GL31.GL_COPY_READ_BUFFER);
            int previousWrite = GL11.glGetInteger(GL31.GL_COPY_WRITE_BUFFER);
            try {
                GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, source);
                GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, destination);
                // Copies the whole buffer from offset 0 to offset 0, so both names must hold at
                // least bytes() bytes, as those made by create() from the same record do.
                GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0, 0,
                        resource.bytes());
                check();
            } finally {
                GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, previousRead);
                GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, previousWrite);
            }
        } else {
            // Copies level 0 in full using the record's width, height and depth, so source and
            // destination must share the record's target and size.
            GL43.glCopyImageSubData(source, resource.target(), 0, 0, 0, 0, destination,
                    resource.target(), 0, 0, 0, 0, resource.width(), resource.height(), resource.depth());
            check();
        }
        GL42.glMemoryBarrier(GL42.GL_ALL_BARRIER_BITS);
    }

    @Override
    public void delete(ShaderResourceHistory.Resource resource, int name) {
        // The same target-0 rule as create() decides whether the name is a buffer or a texture.
        if (resource.target() == 0) {
            GL15.glDeleteBuffers(name);
        } else {
            GL11.glDeleteTextures(name);
        }
    }

    /**
     * Reads one pending GL error flag and fails with its hex code; called after each batch of GL
     * work so a failure surfaces in the method that caused it.
     */
    private static void check() {
        int error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            throw new IllegalStateException("Shader resource copy GL error 0x" + Integer.toHexString(error));
        }
    }
}
