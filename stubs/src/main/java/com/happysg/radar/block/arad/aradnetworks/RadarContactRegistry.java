// Stand-in for Create Radar's RadarContactRegistry (not served here): only what the mod calls.
package com.happysg.radar.block.arad.aradnetworks;

import com.happysg.radar.block.arad.rwr.RwrTargetReference;
import com.happysg.radar.block.radar.RadarBlockEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

/**
 * The running radars of each level and the Sable sub-levels each has in range, as the radars report them
 * every sweep; a radar that stops or is removed drops out. A radar is known by its source id
 * "dimension|packedPos".
 */
public final class RadarContactRegistry {
    private static final Map<Level, Map<RadarBlockEntity, Set<UUID>>> SIGHTINGS = new WeakHashMap<>();

    private RadarContactRegistry() {
    }

    /** A running radar's sweep: the sub-levels it now has in range. */
    public static synchronized void report(final RadarBlockEntity radar, final Set<UUID> ships) {
        SIGHTINGS.computeIfAbsent(radar.getLevel(), key -> new LinkedHashMap<>()).put(radar, Set.copyOf(ships));
    }

    public static synchronized void forget(final RadarBlockEntity radar) {
        final Map<RadarBlockEntity, Set<UUID>> sightings = SIGHTINGS.get(radar.getLevel());
        if (sightings != null) sightings.remove(radar);
    }

    /** The running radars of the level. */
    public static synchronized List<RadarBlockEntity> radars(final Level level) {
        return List.copyOf(SIGHTINGS.getOrDefault(level, Map.of()).keySet());
    }

    /** The source ids of the radars that have the sub-level in range. */
    public static List<String> getInRangeSources(final Level level, final UUID ship) {
        return inRange(level, ship).stream().map(radar -> level.dimension().location() + "|" + radar.getWorldPos().asLong()).toList();
    }

    public static boolean isInRange(final Level level, final UUID ship) {
        return !getInRangeSources(level, ship).isEmpty();
    }

    /** True when a radar that has the sub-level in range serves a network locked on it. */
    public static boolean isLocked(final Level level, final UUID ship) {
        return inRange(level, ship).stream().anyMatch(radar -> evaluate(level, radar, ship).lockedOnExactTarget());
    }

    /** True when such a lock is engaged: a projectile that radar tracks flies towards the sub-level. */
    public static boolean isEngaged(final Level level, final UUID ship) {
        return inRange(level, ship).stream().anyMatch(radar -> evaluate(level, radar, ship).engaged());
    }

    private static synchronized List<RadarBlockEntity> inRange(final Level level, final UUID ship) {
        return SIGHTINGS.getOrDefault(level, Map.of()).entrySet().stream()
                .filter(sighting -> sighting.getValue().contains(ship)).map(Map.Entry::getKey).toList();
    }

    private static RadarBlockEntity.RwrContact evaluate(final Level level, final RadarBlockEntity radar, final UUID ship) {
        final RwrTargetReference target = RwrTargetReference.sableShip(ship);
        return radar.evaluateRwrContact(level, target, target);
    }
}
