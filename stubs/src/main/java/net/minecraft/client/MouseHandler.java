// Stand-in for Minecraft's MouseHandler (not served here): only what the mod calls.
package net.minecraft.client;

/** No window: the mouse is never grabbed. */
public class MouseHandler {
    public boolean isMouseGrabbed() {
        return false;
    }
}
