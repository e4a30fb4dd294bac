package dev.dratebex.region;

/** Masks the six per-face bits of a packed light value. */
public final class DirectionalLight {
    /** Keeps bits 4-9 of the packed value only where the matching face bit of {@code enabledFaces} is set. */
    public static long filter(long components, int enabledFaces) {
        long cardinal = 0x3f0L;
        // Bits outside 4–9 pass through unchanged. For example, enabledFaces 0b000001 keeps only
        // bit 4 of that range.
        return components & ~cardinal | components & ((long) enabledFaces & 0x3fL) << 4;
    }
}
