// Stand-in for Minecraft's MouseHandler (not served here): only what the mod calls.
package net.minecraft.client;

/** The game grabs the mouse whenever no screen is open (and releases it for a screen). */
public class MouseHandler {
    public boolean isMouseGrabbed() {
        // Derived from the open screen here; the game keeps a flag that grabMouse and releaseMouse
        // set.
        return Minecraft.getInstance().screen == null;
    }
}
