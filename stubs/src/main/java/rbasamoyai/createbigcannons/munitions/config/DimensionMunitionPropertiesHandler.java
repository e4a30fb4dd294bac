// Stand-in for Create Big Cannons's DimensionMunitionPropertiesHandler (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.munitions.config;

import net.minecraft.world.level.Level;

/** Per-dimension munition properties; no dimension here has its own, so all use the defaults (gravity x1). */
public final class DimensionMunitionPropertiesHandler {
    private static final Properties DEFAULT = new Properties(1.0);

    private DimensionMunitionPropertiesHandler() {
    }

    public static Properties getProperties(final Level level) {
        return DEFAULT;
    }

    public record Properties(double gravityMultiplier) {
    }
}
