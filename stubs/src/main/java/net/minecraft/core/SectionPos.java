// Stand-in for Minecraft's SectionPos (not served here): only what the mod calls.
package net.minecraft.core;

public final class SectionPos {
    public static final int SECTION_SIZE = 16;

    private SectionPos() {}
}
