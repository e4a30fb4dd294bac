/*
 * OpenGL backend for DualSceneHistory. describe reads the size and internal format of an existing
 * 2D texture. create allocates a texture that matches a description. copy duplicates a region from
 * one texture into another, and delete frees a texture. Both describe and create restore the
 * previous GL_TEXTURE_2D binding in finally, even when they throw. GL failures and bad sizes
 * surface as IllegalStateException.
 */
package dev.dratebex.client;

import dev.dratebex.region.DualSceneHistory;

import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_HEIGHT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_INTERNAL_FORMAT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WIDTH;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetError;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetTexLevelParameteri;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL42.GL_ALL_BARRIER_BITS;
import static org.lwjgl.opengl.GL42.glMemoryBarrier;
import static org.lwjgl.opengl.GL42.glTexStorage2D;
import static org.lwjgl.opengl.GL43.glCopyImageSubData;

public final class PhotonTextures implements DualSceneHistory.Backend {
    /**
     * Reads mip level 0; a texture without storage reports zero size and is rejected.
     */
    public static DualSceneHistory.Texture describe(int id, int texture) {
        int previous = glGetInteger(GL_TEXTURE_BINDING_2D);
        try {
            glBindTexture(GL_TEXTURE_2D, texture);
            var description = new DualSceneHistory.Texture(
                    id,
                    texture,
                    glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH),
                    glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT),
                    glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT));
            if (description.width() <= 0 || description.height() <= 0) {
                throw new IllegalStateException("Invalid Photon history texture " + id);
            }
            return description;
        } finally {
            glBindTexture(GL_TEXTURE_2D, previous);
        }
    }

    @Override
    public int create(DualSceneHistory.Texture description) {
        int previous = glGetInteger(GL_TEXTURE_BINDING_2D);
        // If any later step throws, the new texture is deleted in the catch before the exception
        // propagates, so a failed create leaves nothing allocated.
        int texture = glGenTextures();
        try {
            glBindTexture(GL_TEXTURE_2D, texture);
            // Immutable storage with one level; glTexStorage2D accepts only sized internal
            // formats, which describe reads back from an existing texture.
            glTexStorage2D(GL_TEXTURE_2D, 1, description.format(), description.width(), description.height());
            // With a single level, the default mipmapped minification filter would leave the
            // texture incomplete, so both filters are set to nearest.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            check();
            return texture;
        } catch (RuntimeException exception) {
            glDeleteTextures(texture);
            throw exception;
        } finally {
            glBindTexture(GL_TEXTURE_2D, previous);
        }
    }

    @Override
    public void copy(int source, int target, int width, int height) {
        // Makes earlier shader writes visible before the copy reads the source.
        glMemoryBarrier(GL_ALL_BARRIER_BITS);
        // Copies width by height texels from the origin of level 0 to the origin of level 0, one
        // layer deep.
        glCopyImageSubData(source, GL_TEXTURE_2D, 0, 0, 0, 0,
                target, GL_TEXTURE_2D, 0, 0, 0, 0, width, height, 1);
        check();
    }

    private static void check() {
        // glGetError returns one pending flag, which may have been left by any earlier GL call,
        // not only by this class.
        int error = glGetError();
        if (error != 0) {
            throw new IllegalStateException("Photon history OpenGL error 0x" + Integer.toHexString(error));
        }
    }

    @Override
    public void delete(int texture) {
        glDeleteTextures(texture);
    }
}
