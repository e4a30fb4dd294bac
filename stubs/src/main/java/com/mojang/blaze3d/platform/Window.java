// Stand-in for Minecraft's Window (not served here): only what the mod calls.
package com.mojang.blaze3d.platform;

/** A window of a fixed size with GUI scale 1; there is no native handle. */
public class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        return 0L;
    }

    public int getGuiScaledWidth() {
        return width;
    }

    public int getGuiScaledHeight() {
        return height;
    }
}
