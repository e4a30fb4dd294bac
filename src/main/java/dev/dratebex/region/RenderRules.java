package dev.dratebex.region;

/** Centralizes per-frame scheduling rules shared by large and small images. */
public final class RenderRules {
    /** Locks only for a requested play that is not forced. */
    public static boolean locks(boolean forced, boolean playRequested) {
        return !forced && playRequested;
    }

    public static boolean mayStart(boolean largeFading, boolean videoLocked, boolean fullCapture) {
        // A video lock blocks starting; otherwise a full capture may start only while a large
        // cabin is fading.
        return !videoLocked && (largeFading || !fullCapture);
    }

    public static boolean mayEdit(boolean playRequested, boolean largeFading) {
        return playRequested || largeFading;
    }
}
