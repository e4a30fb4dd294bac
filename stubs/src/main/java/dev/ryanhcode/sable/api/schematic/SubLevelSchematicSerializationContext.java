// Stand-in for Sable's SubLevelSchematicSerializationContext (not served here): only what the mod calls.
package dev.ryanhcode.sable.api.schematic;

/** Set while sub-levels are being written to or read from a schematic (a copy); null otherwise. */
public class SubLevelSchematicSerializationContext {
    private static final ThreadLocal<SubLevelSchematicSerializationContext> CURRENT = new ThreadLocal<>();

    public static SubLevelSchematicSerializationContext getCurrentContext() {
        return CURRENT.get();
    }

    /** Runs the action with this context current. */
    public void run(final Runnable action) {
        final SubLevelSchematicSerializationContext previous = CURRENT.get();
        CURRENT.set(this);
        try {
            action.run();
        } finally {
            CURRENT.set(previous);
        }
    }
}
