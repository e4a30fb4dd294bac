// Stand-in for Minecraft's ChatFormatting (not served here): only what the mod calls.
package net.minecraft;

public enum ChatFormatting {
    GOLD('6', 0xFFAA00),
    AQUA('b', 0x55FFFF);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    @Override
    public String toString() { return "\u00a7" + code; }
}
