package dev.dratebex.region;

/** Pure exclusivity/locking rules for a model bound to an aiming-capable display partition. */
public final class BoundModelRules {
    private BoundModelRules() {}

    public enum Mode {
        /** Not a force-rideable model on a display area. */
        ORDINARY,
        /** A force-rideable display-area model that is locked or aiming. */
        PRESERVE,
        /** A force-rideable display-area model that is neither locked nor aiming. */
        DISPLAY_AREA
    }

    public static Mode mode(boolean modelDisplay, boolean displayArea, boolean forceRideable,
                             boolean locked, boolean aimingActive) {
        // All three of modelDisplay, displayArea and forceRideable must hold for any special mode.
        if (!modelDisplay || !displayArea || !forceRideable) return Mode.ORDINARY;
        // Either a lock or active aiming is enough to preserve.
        return !locked && !aimingActive ? Mode.DISPLAY_AREA : Mode.PRESERVE;
    }
}
