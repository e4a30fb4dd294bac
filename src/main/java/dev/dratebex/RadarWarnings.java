/*
 * Works out a cabin's radar warning state, without a compile-time dependency on the radar mod, and
 * writes it into an NBT tag. The radar types are reached by class name and by reflection through
 * invoke. status first reuses or rebuilds a cached list of receiver block entities on the cabin's
 * ship family. It then ORs "in range", "locked" and "engaged" flags from each receiver's hostile
 * contacts, from the contact registry per vessel, and from each foreign emitter's own contact
 * evaluation. Reflection failures other than a missing method are logged once per key through
 * report.
 */
package dev.dratebex;

import com.happysg.radar.compat.vs2.SableUtils;
import com.mojang.logging.LogUtils;

import dev.dratebex.region.RadarSourceOwnership;
import dev.dratebex.region.WarningIndicators;
import dev.dratebex.region.WarningPriority;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Per-cabin radar warning aggregation. */
public final class RadarWarnings {
    /**
     * Holds a receiver block entity found during a scan; it is checked again before each use
     * because the block may be gone.
     */
    private record Receiver(BlockEntity block) {
    }

    // Receiver scan cached per cabin; refreshed every 20 ticks or when the ship family changes.
    private record Snapshot(long tick, Set<SubLevel> family, List<Receiver> receivers) {
    }

    /**
     * Weak keys let a cabin's snapshot be dropped once the cabin object is no longer reachable
     * elsewhere.
     */
    private static final Map<CabinManager.Cabin, Snapshot> cache = new WeakHashMap<>();
    /**
     * Keys already logged by report; it is never cleared, so each key warns at most once for the
     * life of the process.
     */
    private static final Set<String> warned = new HashSet<>();

    /**
     * Calls the first public method, as ordered by getMethods, whose name and parameter count
     * match; overloads are not told apart by type. A Class owner means a static call with a null
     * receiver; any other owner is the instance.
     */
    private static Object invoke(Object owner, String name, Object... args) throws ReflectiveOperationException {
        for (Method m : (owner instanceof Class<?> c ? c : owner.getClass()).getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                return m.invoke(owner instanceof Class<?> ? null : owner, args);
        throw new NoSuchMethodException(name);
    }

    /**
     * Reads a Boolean registry flag; a missing method counts as false silently, and other
     * reflective failures are logged once under the method name and also give false.
     */
    private static boolean flag(Class<?> registry, String name, ServerLevel level, UUID id) {
        try {
            return (Boolean) invoke(registry, name, level, id);
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (ReflectiveOperationException e) {
            report(name, e);
            return false;
        }
    }

    private static void report(String method, Exception e) {
        if (warned.add(method))
            LogUtils.getLogger().warn("Radar warning interface unavailable: {}", method, e);
    }

    /**
     * Turns a source id of the form "<dimension>|<packed BlockPos long>" into a running radar
     * block entity, or null. A missing or leading '|', another dimension, a bad number, an
     * unloaded chunk or a non-radar block all give null. The chunk check keeps the lookup from
     * loading chunks.
     */
    private static Object resolveEmitter(ServerLevel level, String id) throws ReflectiveOperationException {
        int marker = id.indexOf('|');
        if (marker <= 0 || !level.dimension().location().toString().equals(id.substring(0, marker))) return null;
        BlockPos pos;
        try {
            pos = BlockPos.of(Long.parseLong(id.substring(marker + 1)));
        } catch (NumberFormatException ignored) {
            return null;
        }
        if (!level.hasChunkAt(pos)) return null;
        BlockEntity block = level.getBlockEntity(pos);
        if (block == null || !Class.forName("com.happysg.radar.block.radar.behavior.IRadar").isInstance(block)
                || !Boolean.TRUE.equals(invoke(block, "isRunning"))) return null;
        // Only accept the emitter if it reports itself at the encoded position.
        return pos.equals(invoke(block, "getWorldPos")) ? block : null;
    }

    /**
     * The cache is rebuilt when absent, at least 20 ticks old, or when the family set differs. For
     * example, a scan at tick 100 is reused through tick 119 and redone at 120.
     */
    public static void status(CabinManager.Cabin cabin, Set<SubLevel> family, boolean ambient, CompoundTag out) {
        ServerLevel level = (ServerLevel) cabin.level;
        long now = level.getGameTime();
        var stored = cache.get(cabin);
        if (stored == null || now - stored.tick >= 20L || !stored.family.equals(family)) {
            var discovered = new ArrayList<Receiver>();
            for (SubLevel sub : family)
                for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks())
                    // Collect live receiver block entities, at most 64.
                    for (BlockEntity block : holder.getChunk().getBlockEntities().values())
                        if (!block.isRemoved()
                                && block.getClass().getName().equals("com.happysg.radar.block.arad.rwr.RadarWarningReceiverBlockEntity")
                                && discovered.size() < 64)
                            discovered.add(new Receiver(block));
            // The family is copied so later changes to the caller's set cannot alter the equality
            // check on the next call.
            stored = new Snapshot(now, Set.copyOf(family), List.copyOf(discovered));
            cache.put(cabin, stored);
        }
        boolean any = false;
        boolean locked = false;
        boolean engaged = false;
        var receivers = new ListTag();
        // Each live receiver adds its block-centred world position even when reading its contacts
        // fails.
        for (var receiver : stored.receivers) {
            var block = receiver.block;
            // A cached receiver may have been destroyed since the last scan; skip it.
            if (block.isRemoved() || level.getBlockEntity(block.getBlockPos()) != block) continue;
            // The block position is mapped to world space and offset by 0.5 to the block centre.
            Vec3 world = SableUtils.getWorldVec(level, block.getBlockPos()).add(0.5, 0.5, 0.5);
            var point = new CompoundTag();
            point.putDouble("x", world.x);
            point.putDouble("y", world.y);
            point.putDouble("z", world.z);
            receivers.add(point);
            try {
                // Only non-friendly contacts count; an exception stops the rest of this receiver's
                // contacts but not the other receivers.
                for (Object contact : (Collection<?>) invoke(block, "getRadarContacts", level))
                    if (!(Boolean) invoke(contact, "friendly")) {
                        any |= (Boolean) invoke(contact, "withinRadarRange");
                        locked |= (Boolean) invoke(contact, "exactLocked");
                        engaged |= (Boolean) invoke(contact, "engaged");
                    }
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException e) {
                report("contacts", e);
            }
        }
        try {
            // If the registry class is absent, the failure is logged once and the whole per-vessel
            // pass is skipped.
            Class<?> registry = Class.forName("com.happysg.radar.block.arad.aradnetworks.RadarContactRegistry");
            for (SubLevel vessel : family) {
                var id = vessel.getUniqueId();
                any |= flag(registry, "isInRange", level, id);
                locked |= flag(registry, "isLocked", level, id);
                engaged |= flag(registry, "isEngaged", level, id);
                try {
                    // The same ship reference is passed as both target arguments to
                    // evaluateRwrContact below.
                    var target = invoke(Class.forName("com.happysg.radar.block.arad.rwr.RwrTargetReference"), "sableShip", id);
                    for (Object source : (Collection<?>) invoke(registry, "getInRangeSources", level, id)) {
                        var emitter = resolveEmitter(level, String.valueOf(source));
                        // Emitters on structures that belong to this family are skipped, so a
                        // ship's own radar does not warn it.
                        if (emitter == null || RadarSourceOwnership.isOwn(family,
                                HighlightStructures.at(level, (BlockPos) invoke(emitter, "getWorldPos")))) continue;
                        var contact = invoke(emitter, "evaluateRwrContact", level, target, target);
                        if ((Boolean) invoke(contact, "emitting") && (Boolean) invoke(contact, "detectableByReceiver")) {
                            any = true;
                            locked |= (Boolean) invoke(contact, "lockedOnExactTarget");
                        }
                    }
                } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                } catch (ReflectiveOperationException e) {
                    report("family exact target", e);
                }
            }
        } catch (ClassNotFoundException e) {
            report("registry", e);
        }
        // Only the final flags are written; the first argument to WarningPriority.level is always
        // true here.
        out.putInt("warningIndicators", WarningIndicators.mask(any, locked, engaged, ambient));
        out.putInt("warning", WarningPriority.level(true, any, locked, engaged, ambient));
        out.put("warningReceivers", receivers);
    }
}
