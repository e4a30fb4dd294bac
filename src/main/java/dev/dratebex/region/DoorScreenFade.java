package dev.dratebex.region;

/** How much of a door's screen still shows while it opens. */
public final class DoorScreenFade {
    private DoorScreenFade() {}

    /** Full at 0 open, none at 1, eased between. */
    public static float coverage(float open) {
        float t = Math.clamp(open, 0F, 1F);
        // This is a smoothstep: 0.25 open leaves 0.84375 coverage, and 0.5 open leaves 0.5.
        return 1F - t * t * (3F - 2F * t);
    }
}
