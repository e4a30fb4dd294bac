/*
 * Returns a plane coordinate in block units for each open and top combination.
 */
package dev.dratebex.region;

public final class TrapdoorGeometry {
  private TrapdoorGeometry() {}

  public static double plane(boolean open, boolean top) {
    return open ? (top ? 1.0 : 13.0D / 16.0D) : (top ? 3.0D / 16.0D : 0.0);
  }
}
