// Stand-in for Catnip's AngleHelper (not served here): only what the mod calls.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public class AngleHelper {
    /** Yaw of a horizontal direction in degrees (south 0, west 90, north 180, east 270); 0 for up and down. */
    public static float horizontalAngle(Direction facing) {
        return switch (facing) {
            // Catnip negates the X-axis yaws (west -90, east -270); this stub does not.
            case SOUTH -> 0;
            case WEST -> 90;
            case NORTH -> 180;
            case EAST -> 270;
            default -> 0;
        };
    }
}
