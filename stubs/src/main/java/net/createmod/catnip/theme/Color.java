// Stand-in for Catnip's Color (not served here): only what the mod calls.
package net.createmod.catnip.theme;

public class Color {
    /** Mixes two packed ARGB colours channel by channel; w = 0 gives c1, w = 1 gives c2. */
    public static int mixColors(int c1, int c2, float w) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = c1 >>> shift & 0xFF;
            int b = c2 >>> shift & 0xFF;
            result |= (Math.round(a + (b - a) * w) & 0xFF) << shift;
        }
        return result;
    }
}
