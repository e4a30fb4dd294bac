// Stand-in for Simulated's LinkedTypewriterInteractionHandler (not served here): only what the mod calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

/** Client side: the typewriter the local player types on and what the handler is doing. */
public final class LinkedTypewriterInteractionHandler {
    private static Mode mode = Mode.IDLE;
    private static LinkedTypewriterBlockEntity typewriter;

    private LinkedTypewriterInteractionHandler() {
    }

    public static Mode getMode() {
        return mode;
    }

    public static void setMode(final Mode next) {
        mode = next;
    }

    /** Associates the typewriter (typing starts) or, with null, ends the session. */
    public static void associateTypewriter(final LinkedTypewriterBlockEntity next) {
        typewriter = next;
        mode = next == null ? Mode.IDLE : Mode.ACTIVE;
    }

    public enum Mode {
        IDLE,
        ACTIVE,
        SCREEN_BINDING
    }
}
