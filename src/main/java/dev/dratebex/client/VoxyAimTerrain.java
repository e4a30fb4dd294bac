/*
 * Casts rays against Voxy's cached LoD voxel sections through reflection, finding where an aim
 * line first meets terrain with a collision shape. open() looks up the render system entry point
 * once and builds an instance whose constructor binds the engine, mapper and section methods.
 * hit() then marches from eye toward a point, reading the finest cached level at each sample and
 * skipping through empty space by that level's cell size. Sections and block-solidity answers are
 * cached in maps shared by all hit() calls on one instance, which also share one read budget and
 * deadline. close() releases every acquired section after use.
 */
package dev.dratebex.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/** Reflection-only sparse voxel terrain lookup against Voxy's cached sections. */
public final class VoxyAimTerrain implements AutoCloseable {
    /**
     * Static so the class lookup happens once; if the interface is absent, nullable stays null and
     * open() returns null on every later call.
     */
    private static boolean resolved;
    private static Method nullable;

    private final Object engine;
    private final Object mapper;
    private final Method acquire;
    private final Method get;
    private final Method index;
    private final Method release;
    private final Method air;
    private final Method block;
    private final Method state;
    /**
     * Sections are keyed by level and 32-cell section coordinates, with null stored for uncached
     * ones; solids maps a block id to whether its state has a collision shape.
     */
    private final Map<Key, Object> sections = new HashMap<>();
    private final Map<Integer, Boolean> solids = new HashMap<>();
    /**
     * Set on the first hit() call to 4 ms ahead and never reset, so together with reads (capped at
     * 16384) it bounds all marching done through one instance.
     */
    private long deadline;
    private int reads;
    private double range = 256.0;

    private record Key(int level, int x, int y, int z) {
    }

    private VoxyAimTerrain(Object renderSystem) throws ReflectiveOperationException {
        engine = renderSystem.getClass().getMethod("getEngine").invoke(renderSystem);
        mapper = engine.getClass().getMethod("getMapper").invoke(engine);
        acquire = engine.getClass().getMethod("acquireIfCached", int.class, int.class,
                int.class, int.class);
        final Class<?> section = acquire.getReturnType();
        get = section.getMethod("get", int.class);
        index = section.getMethod("getIndex", int.class, int.class, int.class);
        release = section.getMethod("release");
        final Class<?> mappingClass = mapper.getClass();
        air = mappingClass.getMethod("isAir", long.class);
        block = mappingClass.getMethod("getBlockId", long.class);
        state = mappingClass.getMethod("getBlockStateFromBlockId", int.class);
        try {
            final Field tracker = renderSystem.getClass()
                    .getDeclaredField("renderDistanceTracker");
            tracker.setAccessible(true);
            final Object distanceTracker = tracker.get(renderSystem);
            final Field renderDistance = distanceTracker.getClass()
                    .getDeclaredField("renderDistance");
            renderDistance.setAccessible(true);
            // Keeps the initial 256 when the tracker fields are missing; otherwise scales the
            // render distance by 512 blocks, so a value of 2 gives 1024, and the result never
            // drops below 256.
            range = Math.max(256.0, ((Number) renderDistance.get(distanceTracker)).doubleValue() * 512.0);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /** Reflectively open the current Voxy instance, tolerating Voxy's absence. */
    public static VoxyAimTerrain open() {
        try {
            if (!resolved) {
                resolved = true;
                try {
                    final Class<?> contract = Class.forName(
                            "me.cortex.voxy.client.core.IGetVoxyRenderSystem");
                    nullable = contract.getMethod("getNullable");
                } catch (ReflectiveOperationException ignored) {
                }
            }
            if (nullable == null) {
                return null;
            }
            final Object system = nullable.invoke(null);
            // A null render system, or any reflective, linkage or runtime failure, yields null, so
            // callers treat null as no terrain available.
            return system == null ? null : new VoxyAimTerrain(system);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            return null;
        }
    }

    /** Search range derived from Voxy's render distance, at least 256 blocks. */
    public double range() {
        return range;
    }

    /** Return the first sample on the ray whose voxel has a collision shape, or null. */
    public Vector3d hit(Vector3d eye, Vector3d point) {
        if (deadline == 0L) {
            deadline = System.nanoTime() + 4_000_000L;
        }
        // The direction is normalised so the march runs in block units along it and stops once
        // past the point; a near-zero ray has no direction and returns null.
        final Vector3d ray = new Vector3d(point).sub(eye);
        final double length = ray.length();
        if (length < 1.0e-8) {
            return null;
        }
        ray.div(length);
        try {
            for (double distance = 0.0; distance <= length && reads++ < 16_384
                    && System.nanoTime() < deadline; ) {
                final Vector3d sample = new Vector3d(eye).fma(distance, ray);
                double step = 32.0;
                boolean solid = false;
                // Tries levels 0 to 4 (cell sizes 1 to 16 blocks) and stops at the first level
                // whose section is cached: a non-air cell there decides solidity, while an air
                // cell sets the skip step to that cell size.
                for (int level = 0; level <= 4; ++level) {
                    final int size = 1 << level;
                    final int x = (int) Math.floor(sample.x / size);
                    final int y = (int) Math.floor(sample.y / size);
                    final int z = (int) Math.floor(sample.z / size);
                    // Each section spans 32 cells per axis at its level, so shifting right by 5
                    // gives the section and masking with 31 gives the cell inside it; at level 2
                    // (size 4), x = 13.5 gives cell 3 in section 0.
                    final Key key = new Key(level, x >> 5, y >> 5, z >> 5);
                    // Cached nulls count as hits, so an uncached section is requested at most once
                    // per instance.
                    final Object section = sections.containsKey(key)
                            ? sections.get(key) : acquire.invoke(engine, level, key.x, key.y, key.z);
                    sections.put(key, section);
                    if (section == null) {
                        // No cached data at this level, so a coarser one is tried; if none exists,
                        // the step stays at 32.
                        continue;
                    }
                    final int cellX = (int) Math.floor(sample.x / size);
                    final int cellY = (int) Math.floor(sample.y / size);
                    final int cellZ = (int) Math.floor(sample.z / size);
                    step = size;
                    final int position = (int) index.invoke(null, cellX & 31, cellY & 31, cellZ & 31);
                    final long data = ((Number) get.invoke(section, position)).longValue();
                    if ((boolean) air.invoke(null, data)) {
                        break;
                    }
                    final int id = ((Number) block.invoke(null, data)).intValue();
                    Boolean collide = solids.get(id);
                    // Resolves each block id to a state once and remembers whether its collision
                    // shape, taken at the origin in an empty world, is non-empty.
                    if (collide == null) {
                        final BlockState value = (BlockState) state.invoke(mapper, id);
                        collide = value != null && !value.isAir() && !value.getCollisionShape(
                                EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
                        solids.put(id, collide);
                    }
                    solid = collide;
                    break;
                }
                if (solid) {
                    return sample;
                }
                // Finds the distance to the nearest grid plane of size step ahead on any axis:
                // with x = 13.5, step 4 and direction +1, the next plane is 16 and the candidate
                // is 2.5. A sample already on a plane would give about 0, so a full step is used
                // instead.
                double next = Double.POSITIVE_INFINITY;
                final double[] origin = {sample.x, sample.y, sample.z};
                final double[] direction = {ray.x, ray.y, ray.z};
                for (int axis = 0; axis < 3; ++axis) {
                    if (Math.abs(direction[axis]) > 1.0e-12) {
                        final double plane = Math.floor(origin[axis] / step)
                                + (direction[axis] > 0 ? 1.0 : 0.0);
                        double candidate = (plane * step - origin[axis]) / direction[axis];
                        if (candidate < 1.0e-7) {
                            candidate = step / Math.abs(direction[axis]);
                        }
                        next = Math.min(next, candidate);
                    }
                }
                if (!Double.isFinite(next)) {
                    return null;
                }
                // The small extra push carries the sample past the plane into the next cell, so
                // the following iteration reads a new cell rather than the same one.
                distance += Math.max(1.0e-5, next + 1.0e-5);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Reflective or runtime failures mid-march end the search with no hit instead of
            // propagating.
            return null;
        }
        return null;
    }

    @Override
    public void close() {
        // Releases each non-null cached section once, as the map holds one entry per key; release
        // failures are ignored so the rest still get released, and clearing stops a second close()
        // from releasing them again.
        for (Object section : sections.values()) {
            if (section != null) {
                try {
                    release.invoke(section);
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        sections.clear();
    }
}
