/*
 * Converts an animation progress value into eased screen offsets and a visibility test.
 */
package dev.dratebex.region;

public final class SlidingScreenGeometry {
  private SlidingScreenGeometry() {}
  /**
   * Smoothstep on the clamped value: 0.5 gives 0.5, and 0.25 gives 0.15625.
   */
  public static double slide(float progress) { double t = Math.clamp(progress, 0.0F, 1.0F); return t * t * (3.0 - 2.0 * t); }
  public static double horizontal(float progress) { return progress * progress * 13.0F / 16.0F; }
  public static double vertical(float progress, boolean down) { return (down ? 1 : -1) * 1.015625 * slide(progress); }
  /**
   * Reaches its cap of 1/32 at progress 0.1.
   */
  public static double out(float progress) { return Math.clamp(progress * 10.0F, 0.0F, 1.0F) / 32.0F; }
  public static boolean visible(boolean moving, float progress) { return !moving || progress < 0.99999F; }
}
