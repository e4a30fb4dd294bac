package dev.dratebex;

import dev.dratebex.region.Enclosure;
import dev.dratebex.region.TopologyCachePolicy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * ScreenFaces.scan per seed block, kept until the level's screen topology changes. Each change
 * stamps the level with a new version, unique across levels, which other caches compare against.
 */
public final class ScreenTopologyCache {
    /**
     * One counter shared by all levels makes versions unique across levels. It starts at 0, so
     * real versions begin at 1 and never equal the 0 returned for no level.
     */
    private static final AtomicLong STAMPS = new AtomicLong();
    private static final Map<Level, Topology> LEVELS = Collections.synchronizedMap(new WeakHashMap<>());

    /** A scan result, or the reason the scan failed, with what it was computed from. */
    private record Entry(long revision, boolean physical, long shape, Enclosure.Result result, String failure) {}

    private static final class Topology {
        /**
         * Every new Topology takes a fresh stamp, so a level that was collected and seen again
         * never reuses an old version.
         */
        long version = STAMPS.incrementAndGet();
        /**
         * A plain HashMap, keyed by the seed's cell.
         */
        final Map<Enclosure.Cell, Entry> scans = new HashMap<>();
    }

    private static Topology topology(Level level) {
        return LEVELS.computeIfAbsent(level, ignored -> new Topology());
    }

    /**
     * Same as ScreenFaces.scan, including the IllegalArgumentException when no cabin is found.
     * The screens joined to the seed are counted on every call: while the topology is unchanged a
     * count can only grow as chunks load, and a result built from at least as many screens is
     * reused. A seed on a sub-level (physical structure) never reuses a result built off one, nor
     * the other way round.
     */
    public static Enclosure.Result scan(Level level, BlockPos pos) {
        Topology topology = topology(level);
        // Screens are collected on every call, even when the cached result is then reused, because
        // their count decides reuse.
        Set<Enclosure.Cell> screens = ScreenFaces.collect(level, pos);
        boolean physical = HighlightStructures.at(level, pos) != null;
        Enclosure.Cell seed = CabinManager.cell(pos);
        Entry cached = topology.scans.get(seed);
        if (cached == null || !TopologyCachePolicy.reusable(cached.revision(), topology.version,
                cached.physical(), physical, cached.shape(), screens.size())) {
            Enclosure.Result result = null;
            String failure = null;
            try {
                result = ScreenFaces.detect(level, screens, pos);
            } catch (IllegalArgumentException noCabin) {
                failure = noCabin.getMessage();
            }
            // The screen count is stored as the shape that later counts are compared against.
            cached = new Entry(topology.version, physical, screens.size(), result, failure);
            topology.scans.put(seed, cached);
        }
        if (cached.result() == null) throw new IllegalArgumentException(cached.failure());
        return cached.result();
    }

    /** Drops every cached scan of the level and gives it a new version. */
    public static void invalidate(Level level) {
        Topology topology = topology(level);
        // The new stamp invalidates anything other caches recorded against the old version.
        topology.version = STAMPS.incrementAndGet();
        topology.scans.clear();
    }

    /** The level's current topology version; 0 for no level. */
    public static long version(Level level) {
        return level == null ? 0 : topology(level).version;
    }
}
