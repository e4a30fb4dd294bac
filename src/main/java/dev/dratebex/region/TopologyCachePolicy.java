/*
 * Allows cache reuse when the revision and physical flag match and the cached shape value is at
 * least the requested one.
 */
package dev.dratebex.region;

public final class TopologyCachePolicy {
  public static boolean reusable(long cachedRevision, long requestedRevision,
      boolean cachedPhysical, boolean requestedPhysical, long cachedShape, long requestedShape) {
    return cachedRevision == requestedRevision && cachedPhysical == requestedPhysical
        && cachedShape >= requestedShape;
  }
}
