/*
 * Implements the OpenGL side of ShaderResourceHistory's backend. image reads the size and internal
 * format of an existing texture; create allocates a matching texture or buffer; copy duplicates
 * contents between two ids; delete frees them. A target of 0 means a buffer sized by bytes(),
 * while any other target must be a 1D, 2D, 3D or rectangle texture. Each method that binds
 * something restores the previous binding in a finally block, and check turns a pending GL error
 * into an IllegalStateException.
 */
package dev.dratebex.client;

import dev.dratebex.region.ShaderResourceHistory;

import static org.lwjgl.opengl.GL11.GL_TEXTURE_1D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_1D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_HEIGHT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_INTERNAL_FORMAT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WIDTH;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetError;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetTexLevelParameteri;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_3D;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_BINDING_3D;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_DEPTH;
import static org.lwjgl.opengl.GL15.GL_DYNAMIC_COPY;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glDeleteBuffers;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL31.GL_COPY_READ_BUFFER;
import static org.lwjgl.opengl.GL31.GL_COPY_WRITE_BUFFER;
import static org.lwjgl.opengl.GL31.GL_TEXTURE_BINDING_RECTANGLE;
import static org.lwjgl.opengl.GL31.GL_TEXTURE_RECTANGLE;
import static org.lwjgl.opengl.GL31.glCopyBufferSubData;
import static org.lwjgl.opengl.GL42.GL_ALL_BARRIER_BITS;
import static org.lwjgl.opengl.GL42.glMemoryBarrier;
import static org.lwjgl.opengl.GL42.glTexStorage1D;
import static org.lwjgl.opengl.GL42.glTexStorage2D;
import static org.lwjgl.opengl.GL42.glTexStorage3D;
import static org.lwjgl.opengl.GL43.glCopyImageSubData;

public final class ShaderResources implements ShaderResourceHistory.Backend {
    /**
     * Describes mip level 0 of an existing texture with bytes 0. A 1D texture gets height 1 and
     * any non-3D texture gets depth 1, so a zero dimension only means the texture has no storage.
     */
    public static ShaderResourceHistory.Resource image(int owner, int id, int target) {
        int binding = binding(target);
        int previous = glGetInteger(binding);
        glBindTexture(target, id);
        try {
            int width = glGetTexLevelParameteri(target, 0, GL_TEXTURE_WIDTH);
            int height = target == GL_TEXTURE_1D ? 1 : glGetTexLevelParameteri(target, 0, GL_TEXTURE_HEIGHT);
            int depth = target == GL_TEXTURE_3D ? glGetTexLevelParameteri(target, 0, GL_TEXTURE_DEPTH) : 1;
            int format = glGetTexLevelParameteri(target, 0, GL_TEXTURE_INTERNAL_FORMAT);
            // GL errors, such as a bad id, are raised before the size check can report an
            // unallocated image.
            check();
            if (width <= 0 || height <= 0 || depth <= 0)
                throw new IllegalStateException("Unallocated shader image");
            return new ShaderResourceHistory.Resource(owner, id, target,
                    width, height, depth, format, 0L);
        } finally {
            glBindTexture(target, previous);
        }
    }

    /**
     * An unsupported target throws here, before any GL state has been read or changed.
     */
    private static int binding(int target) {
        return switch (target) {
            case GL_TEXTURE_1D -> GL_TEXTURE_BINDING_1D;
            case GL_TEXTURE_2D -> GL_TEXTURE_BINDING_2D;
            case GL_TEXTURE_3D -> GL_TEXTURE_BINDING_3D;
            case GL_TEXTURE_RECTANGLE -> GL_TEXTURE_BINDING_RECTANGLE;
            default -> throw new IllegalArgumentException("Unsupported shader image target: " + target);
        };
    }

    @Override
    public int create(ShaderResourceHistory.Resource resource) {
        if (resource.target() == 0) {
            // The copy-write binding point shares its value with its binding query
            int previous = glGetInteger(GL_COPY_WRITE_BUFFER);
            int buffer = glGenBuffers();
            try {
                glBindBuffer(GL_COPY_WRITE_BUFFER, buffer);
                glBufferData(GL_COPY_WRITE_BUFFER, resource.bytes(), GL_DYNAMIC_COPY);
                check();
                return buffer;
            } catch (RuntimeException failure) {
                glDeleteBuffers(buffer);
                throw failure;
            } finally {
                glBindBuffer(GL_COPY_WRITE_BUFFER, previous);
            }
        }
        int binding = binding(resource.target());
        int previous = glGetInteger(binding);
        // Textures get immutable storage with a single mip level. Rectangle and 2D targets both
        // take the 2D path.
        int texture = glGenTextures();
        try {
            glBindTexture(resource.target(), texture);
            if (resource.target() == GL_TEXTURE_1D) {
                glTexStorage1D(resource.target(), 1, resource.format(), resource.width());
            } else if (resource.target() == GL_TEXTURE_3D) {
                glTexStorage3D(resource.target(), 1, resource.format(),
                        resource.width(), resource.height(), resource.depth());
            } else {
                glTexStorage2D(resource.target(), 1, resource.format(),
                        resource.width(), resource.height());
            }
            check();
            return texture;
        } catch (RuntimeException failure) {
            glDeleteTextures(texture);
            throw failure;
        } finally {
            glBindTexture(resource.target(), previous);
        }
    }

    @Override
    public void copy(ShaderResourceHistory.Resource resource, int source, int destination) {
        // Barriers on both sides make earlier shader writes visible to the copy, and the copied
        // data visible to later shader reads.
        glMemoryBarrier(GL_ALL_BARRIER_BITS);
        if (resource.target() == 0) {
            int readBuffer = glGetInteger(GL_COPY_READ_BUFFER);
            int writeBuffer = glGetInteger(GL_COPY_WRITE_BUFFER);
            try {
                glBindBuffer(GL_COPY_READ_BUFFER, source);
                glBindBuffer(GL_COPY_WRITE_BUFFER, destination);
                // Copies exactly bytes() from offset 0 to offset 0, so both buffers must be at
                // least that large.
                glCopyBufferSubData(GL_COPY_READ_BUFFER, GL_COPY_WRITE_BUFFER,
                        0L, 0L, resource.bytes());
                check();
            } finally {
                glBindBuffer(GL_COPY_READ_BUFFER, readBuffer);
                glBindBuffer(GL_COPY_WRITE_BUFFER, writeBuffer);
            }
        } else {
            // Copies the whole level-0 extent. Source and destination must share the target and be
            // at least this size, which holds for textures made by create from the same resource.
            glCopyImageSubData(source, resource.target(), 0, 0, 0, 0,
                    destination, resource.target(), 0, 0, 0, 0,
                    resource.width(), resource.height(), resource.depth());
            check();
        }
        glMemoryBarrier(GL_ALL_BARRIER_BITS);
    }

    @Override
    public void delete(ShaderResourceHistory.Resource resource, int id) {
        // A zero target means the id is a buffer. Any other target means a texture.
        if (resource.target() == 0) {
            glDeleteBuffers(id);
            return;
        }
        glDeleteTextures(id);
    }

    /**
     * Reads one error code from glGetError and reports it in hex.
     */
    private static void check() {
        int error = glGetError();
        if (error != 0)
            throw new IllegalStateException("Shader resource copy GL error 0x" + Integer.toHexString(error));
    }
}
