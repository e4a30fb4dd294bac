/*
 * Records, when it is built, the OpenGL and render-system state that flight rendering changes,
 * then enters a DiagramPreviewScope. close leaves the preview first, then restores the recorded
 * state inside a finally block. It is meant for try-with-resources around flight drawing, and it
 * must be created and closed while the GL context is current, because every field comes from
 * direct GL queries.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_CULL_FACE;
import static org.lwjgl.opengl.GL11.GL_DEPTH_FUNC;
import static org.lwjgl.opengl.GL11.GL_DEPTH_TEST;
import static org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.glGetBoolean;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL33.GL_SAMPLER_BINDING;
import static org.lwjgl.opengl.GL33.glBindSampler;

/**
 * Saves the OpenGL and render-system state touched by flight rendering and restores it on close.
 */
public final class FlightProjectorScope implements AutoCloseable {
  /**
   * Field initializers run before the constructor body, so these values are read first, in
   * declaration order.
   */
  private final int read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
  private final int draw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
  private final int active = glGetInteger(GL_ACTIVE_TEXTURE);
  /**
   * Filled by the constructor from GL_VIEWPORT as x, y, width, height.
   */
  private final int[] viewport = new int[4];
  /**
   * Sampler and 2D texture bindings for texture units 0 to 2.
   */
  private final int[] samplers = new int[3];
  private final int[] textures = new int[3];
  /**
   * The twelve RenderSystem shader texture slots.
   */
  private final int[] shaderTextures = new int[12];
  private final boolean depth = glIsEnabled(GL_DEPTH_TEST);
  private final boolean cull = glIsEnabled(GL_CULL_FACE);
  private final boolean blend = glIsEnabled(GL_BLEND);
  private final boolean write = glGetBoolean(GL_DEPTH_WRITEMASK);
  private final int depthFunction = glGetInteger(GL_DEPTH_FUNC);
  private final int srcRgb = glGetInteger(GL_BLEND_SRC_RGB);
  private final int dstRgb = glGetInteger(GL_BLEND_DST_RGB);
  private final int srcAlpha = glGetInteger(GL_BLEND_SRC_ALPHA);
  private final int dstAlpha = glGetInteger(GL_BLEND_DST_ALPHA);
  /**
   * The clone keeps the four colour components apart from whatever array RenderSystem hands back.
   */
  private final float[] color = RenderSystem.getShaderColor().clone();
  private final DiagramPreviewScope preview;

  public FlightProjectorScope() {
    glGetIntegerv(GL_VIEWPORT, viewport);
    for(int index = 0; index < shaderTextures.length; index++)
      shaderTextures[index] = RenderSystem.getShaderTexture(index);
    // Reading each unit's bindings means making it the active unit, so the original active unit is
    // restored right after the loop.
    for(int unit = 0; unit < 3; unit++) {
      GlStateManager._activeTexture(GL_TEXTURE0 + unit);
      textures[unit] = glGetInteger(GL_TEXTURE_BINDING_2D);
      samplers[unit] = glGetInteger(GL_SAMPLER_BINDING);
    }
    GlStateManager._activeTexture(active);
    // The preview is entered last so it is closed first; if its constructor throws, it has already
    // closed its own state and no scope exists to close.
    preview = new DiagramPreviewScope();
  }

  @Override
  public void close() {
    try {
      // The finally block still restores the GL state when closing the preview throws.
      preview.close();
    } finally {
      for(int index = 0; index < shaderTextures.length; index++)
        RenderSystem.setShaderTexture(index, shaderTextures[index]);
      for(int unit = 0; unit < 3; unit++) {
        GlStateManager._activeTexture(GL_TEXTURE0 + unit);
        // GlStateManager caches the bound texture, so binding 0 first forces the saved id to be
        // bound for real even if the cache already holds it.
        GlStateManager._bindTexture(0);
        GlStateManager._bindTexture(textures[unit]);
        // Samplers are rebound straight through GL for each unit.
        glBindSampler(unit, samplers[unit]);
      }
      // The loop leaves unit 2 active, so the recorded active unit is selected again.
      GlStateManager._activeTexture(active);
      GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
      GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, draw);
      RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
      RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
      RenderSystem.depthMask(write);
      RenderSystem.depthFunc(depthFunction);
      // Each capability is switched on or off to match the flag read at construction.
      if(depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
      if(cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
      if(blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
      // Source and destination factors for RGB and alpha are restored separately, as they were
      // read.
      RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
  }
}
