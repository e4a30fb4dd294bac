// Stand-in for Minecraft's FormattedCharSequence (not served here): only what the mod calls.
package net.minecraft.util;

/** One line of laid-out text; the stand-in keeps the plain characters. */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
