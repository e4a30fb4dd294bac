package dev.dratebex.region;

import java.util.UUID;

/** Pure semantics for opt-in seat-synchronized screen selection. */
public final class SelectionRules {
    /** A manual selection belongs to only its host seat while the rider opts in. */
    public static boolean sameVehicle(boolean opted, UUID station, UUID vehicle) {
        // Null station never matches, and the rider must have opted in.
        return opted && station != null && station.equals(vehicle);
    }
}
