/*
 * Computes the bounds of a slab one sixteenth thick at either face of a unit cell.
 */
package dev.dratebex.region;

public final class ThinGeometry {
  public static final double THICKNESS = 1D / 16D;
  private ThinGeometry() {}
  public static double min(boolean positive) { return positive ? 1D - THICKNESS : 0D; }
  public static double max(boolean positive) { return positive ? 1D : THICKNESS; }
  public static double plane(boolean positive, boolean showFront) { return showFront ? max(positive) : min(positive); }
  /**
   * Front faces count values past the plane: with positive the plane is 1.0, so 1.1 is true. Back
   * faces flip the sign.
   */
  public static boolean inside(boolean positive, boolean showFront, double rayAxis) { return (rayAxis - plane(positive, showFront)) * (showFront ? 1 : -1) > 0D; }
}
