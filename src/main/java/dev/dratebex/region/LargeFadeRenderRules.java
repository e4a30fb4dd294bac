package dev.dratebex.region;

/** Applies the same frame gate while suppressing large-cabin crossfade rendering. */
public final class LargeFadeRenderRules {
    public static boolean legacyFrame(boolean malformed, boolean frameVisible, boolean ready, boolean hasTransition) {
        // All four conditions must hold; a malformed frame never renders even when visible and
        // ready.
        return !malformed && frameVisible && ready && hasTransition;
    }
}
