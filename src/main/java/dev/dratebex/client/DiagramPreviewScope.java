package dev.dratebex.client;

import dev.dratebex.region.PreviewRenderState;

import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM;

/** Enters the preview render state and keeps the native clip program in sync around it. */
public final class DiagramPreviewScope implements AutoCloseable {
  /**
   * Entered during field initialisation, so the constructor must close it itself if the clip sync
   * throws.
   */
  private final PreviewRenderState.Scope state = PreviewRenderState.enter();

  public DiagramPreviewScope() {
    try {
      NativeClipRuntime.programChanged(glGetInteger(GL_CURRENT_PROGRAM));
    } catch(RuntimeException exception) {
      state.close();
      throw exception;
    }
  }

  @Override
  public void close() {
    state.close();
    // Rebinds the clip program to whatever program is current after the preview state is left.
    if(NativeClipRuntime.frame() && NativeClipRuntime.scoped())
      NativeClipRuntime.bind(glGetInteger(GL_CURRENT_PROGRAM));
  }
}
