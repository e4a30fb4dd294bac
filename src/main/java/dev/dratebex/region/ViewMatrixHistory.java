/*
 * Returns the matrix a provider had on the previous frame, keeping separate per-provider state,
 * keyed by object identity, for normal and screen passes.
 */
package dev.dratebex.region;

import java.util.IdentityHashMap;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Tracks previous view matrices per provider, separately for normal and screen passes. */
public final class ViewMatrixHistory {
  /**
   * frame starts at Long.MIN_VALUE so that the first call with any real frame rotates the state.
   */
  private static final class State { long frame = Long.MIN_VALUE; Matrix4f current; Matrix4f previous; }
  private final IdentityHashMap<Object, State> normal = new IdentityHashMap<>();
  private final IdentityHashMap<Object, State> screen = new IdentityHashMap<>();

  public Matrix4fc previous(Object provider, boolean isScreenPass, long frame,
      Matrix4fc current, Matrix4fc seedAccumulation) {
    var rendererState = (isScreenPass ? screen : normal).computeIfAbsent(provider, ignored -> new State());
    // Only the first call of each frame shifts current into previous; later calls in that frame
    // return the same previous.
    if (rendererState.frame != frame) {
      // A fresh screen state starts from the normal pass's previous matrix of the same frame.
      var normalSeed = isScreenPass && rendererState.current == null
          ? normal.get(provider) : null;
      var accumulationSeed = normalSeed != null && normalSeed.frame == frame
          ? normalSeed.previous : seedAccumulation;
      // With no earlier current matrix, this uses the normal state's previous matrix from the same
      // frame when there is one, and otherwise the caller's seed.
      rendererState.previous = new Matrix4f(rendererState.current == null ? accumulationSeed : rendererState.current);
      rendererState.current = new Matrix4f(current); rendererState.frame = frame;
    }
    return new Matrix4f(rendererState.previous);
  }
  public int providers() { return normal.size() + screen.size(); }
  public void clear() { normal.clear(); screen.clear(); }
}
