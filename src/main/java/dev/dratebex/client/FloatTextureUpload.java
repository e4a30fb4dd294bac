package dev.dratebex.client;

import java.lang.ref.Reference;
import java.nio.FloatBuffer;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_MAX_TEXTURE_SIZE;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexSubImage2D;
import static org.lwjgl.opengl.GL30.GL_RGBA32F;

/** Validates packed RGBA float pixel data before it is handed to native texture calls. */
public final class FloatTextureUpload {
  private FloatTextureUpload() {}

  /**
   * Returns the float count for RGBA, e.g. 256 x 128 gives 131072; dimensions outside
   * 1..GL_MAX_TEXTURE_SIZE throw, and overflow throws rather than wrapping.
   */
  private static int elements(int width, int height) {
    int maximum = glGetInteger(GL_MAX_TEXTURE_SIZE);
    if(width <= 0 || height <= 0 || width > maximum || height > maximum)
      throw new IllegalArgumentException("Texture dimensions exceed hardware limits: " + width + " x " + height);
    return Math.multiplyExact(Math.multiplyExact(width, height), 4);
  }

  /** Allocates storage for the bound 2D texture without uploading pixel data. */
  public static void allocateBound(int width, int height, int internalFormat) {
    // Called for validation only; the count itself is unused here.
    elements(width, height);
    try(PixelUnpackScope unpack = new PixelUnpackScope()) {
      glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, GL_RGBA, GL_FLOAT, (java.nio.FloatBuffer)null);
    }
  }

  /**
   * Uploads a direct, exactly sized RGBA float buffer into the bound 2D texture,
   * optionally reallocating it as RGBA32F first.
   */
  public static void uploadBound(
      int width, int height, FloatBuffer values, boolean resizeBeforeUpload) {
    int needed = elements(width, height);
    // The native call reads exactly width*height*4 floats from the direct buffer's position, so a
    // heap or mis-sized buffer is rejected beforehand.
    if(values == null || !values.isDirect() || values.remaining() != needed)
      throw new IllegalArgumentException("Invalid packed float texture buffer; expected " + needed + " floats");
    try(PixelUnpackScope unpack = new PixelUnpackScope()) {
      if(resizeBeforeUpload) // 需要时先重新分配 RGBA32F 存储。
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA32F, width, height, 0, GL_RGBA, GL_FLOAT, (java.nio.FloatBuffer)null);
      glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, GL_RGBA, GL_FLOAT, values);
    } finally {
      // Keeps the buffer reachable until the native upload has returned.
      Reference.reachabilityFence(values);
    }
  }
}
