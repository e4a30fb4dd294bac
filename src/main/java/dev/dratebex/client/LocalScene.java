package dev.dratebex.client;

/**
 * The local pass: what belongs to the cabin's own sub-levels drawn again on its own. While its
 * surfaces are drawn, seams and waves go to the wave overlay instead of the caller's buffers.
 */
final class LocalScene {
    /**
     * True only while the local pass draws its surfaces; clear() resets it after a pass cut short.
     */
    private static boolean surfaces;

    static boolean drawingSurfaces() {
        return surfaces;
    }

    /** Ends a pass cut short, so no later frame starts inside it. */
    static void clear() {
        surfaces = false;
    }
}
