package dev.dratebex.region;

/** Decides when the cabin view may draw a whole frame as one closed scene. */
public final class AdaptiveRenderRules {
    private AdaptiveRenderRules() {}

    /** A door counts as closed only while it is shut and its animation is at most 0.001 open. */
    public static boolean doorClosed(boolean open, float animation) {
        // For example, animation 0.0005 counts as closed, and 0.002 as still open.
        return !open && animation <= 0.001F;
    }

    /** Only a closed cabin seen from an active view is drawn as a single scene. */
    public static boolean singleScene(boolean open, boolean viewActive) {
        return !open && viewActive;
    }
}
