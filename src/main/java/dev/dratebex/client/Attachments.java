/*
 * Works out, on the client, which block entities and entities are kept out of normal rendering
 * while DisplayRenderer is active. update() takes the structures reachable from the display owner,
 * collects matching block entities from their loaded chunks along with contraptions and living
 * entities tied to those structures, and hands both sets to publish(). publish() swaps in
 * immutable sets and queues Flywheel visual removals and re-additions for whatever changed.
 * reachable() builds an undirected link graph from each sub-level's actor dependencies plus
 * server-supplied links, resolves it with StructureGraph and caches the result per start for one
 * game tick. The hide() checks read the published sets and return false during PartitionRenderer's
 * normal pass.
 */
package dev.dratebex.client;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.dratebex.region.StructureGraph;
import dev.dratebex.region.VehicleVisibility;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.LoggerFactory;

/** Tracks block entities and entities hidden from normal rendering while a display is active. */
public final class Attachments {

    // Replaced as a whole on each update and may be read from other threads, so both are volatile.
    private static volatile Set<BlockEntity> hiddenBlocks = Set.of();
    private static volatile Set<Entity> hiddenEntities = Set.of();
    /**
     * Last result of reachable() for the display owner; emptied on a world change, when the
     * display goes inactive and on reset().
     */
    private static Set<ClientSubLevel> family = Set.of();
    /**
     * World the hidden sets belong to; publish() also uses it to find the visualization manager.
     */
    private static ClientLevel lastWorld;

    public static Set<Entity> contraptions() {
        return hiddenEntities;
    }

    /** Structures connected to the display's owner structure. */
    public static Set<ClientSubLevel> structures() {
        return family;
    }

    public static boolean connected(final ClientSubLevel level) {
        // A null structure is never connected.
        return level != null && family.contains(level);
    }

    /** Whether this block entity should be culled out of every normal view while a screen is being driven. */
    public static boolean hide(final BlockEntity entity) {
        // Outside an active display or during the normal pass nothing is hidden. Otherwise the
        // published set is checked first, then the position rules are re-evaluated live, so a
        // block entity that appeared since the last update is still caught; the last clause
        // repeats update()'s panel-screen rule of a member structure, a kept position and a panel
        // screen.
        if (!DisplayRenderer.active() || PartitionRenderer.normalPass()) return false;
        return hiddenBlocks.contains(entity)
                || shouldHide(entity.getBlockPos())
                || (DisplayRenderer.active()
                        && DisplayRenderer.member(at(entity.getBlockPos()))
                        && DisplayRenderer.keeps(entity.getBlockPos())
                        && DisplayRenderer.panelScreen(entity.getBlockPos()));
    }

    /** Whether this entity should be culled out of every normal view while a screen is being driven. */
    public static boolean hide(final Entity entity) {
        return DisplayRenderer.active()
                && !PartitionRenderer.normalPass()
                && hiddenEntities.contains(entity);
    }

    /**
     * Maps a block position to the client sub-level whose plot holds that chunk. Returns null when
     * there is no level, the position lies outside the container bounds, no plot exists or the
     * plot's sub-level is not a client one.
     */
    private static ClientSubLevel at(final BlockPos pos) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || pos == null) return null;
        final ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        if (container == null || !container.inBounds(pos)) return null;
        final LevelPlot plot = container.getPlot(new ChunkPos(pos));
        return plot != null && plot.getSubLevel() instanceof ClientSubLevel c ? c : null;
    }

    /** Whether this block entity sits in a member structure at a position the display keeps. */
    public static boolean cockpitDoor(final BlockEntity entity) {
        // Unlike hide(), this has no panel-screen requirement and no normal-pass check.
        return DisplayRenderer.active()
                && DisplayRenderer.member(at(entity.getBlockPos()))
                && DisplayRenderer.keeps(entity.getBlockPos());
    }

    /**
     * The plot at the entity's own position wins. Otherwise the entity and then each vehicle above
     * it is checked for a live tracked sub-level; for example, a rider whose position lies outside
     * every plot but whose vehicle tracks sub-level S resolves to S.
     */
    private static ClientSubLevel entityOwner(final Entity entity) {
        final ClientSubLevel own = at(entity.blockPosition());
        if (own != null) return own;
        for (Entity probe = entity; probe != null; probe = probe.getVehicle()) {
            if (probe instanceof EntityMovementExtension tracking
                    && tracking.sable$getTrackingSubLevel() instanceof ClientSubLevel level
                    && !level.isRemoved()) {
                return level;
            }
        }
        return null;
    }

    private static boolean shouldHide(final BlockPos pos) {
        final ClientSubLevel level = at(pos);
        // Only positions inside the connected structures can be hidden by this rule.
        if (level == null || !family.contains(level)) return false;
        // Hide positions the display doesn't keep, and kept ones that are highlighted.
        return !DisplayRenderer.keeps(pos)
                || DisplayRenderer.settings()
                                .highlightAt(
                                        level.getUniqueId(),
                                        pos,
                                        level.getPlot().getCenterBlock(),
                                        level == DisplayRenderer.owner())
                        >= 0;
    }

    /**
     * Per-class cache of the reflective "controllerPos" lookup; an empty Optional records that a
     * class has none, so the search runs once per class.
     */
    private static final java.util.Map<Class<?>, java.util.Optional<Field>> controllers = new HashMap<>();

    private static BlockPos controller(final Entity entity) {
        final var field = controllers.computeIfAbsent(entity.getClass(), type -> {
            // Searches each superclass up to, but not including, Entity. The first field with that
            // name that is typed BlockPos and can be made accessible is used.
            for (Class<?> look = type; look != null && look != Entity.class; look = look.getSuperclass()) {
                try {
                    final Field found = look.getDeclaredField("controllerPos");
                    if (found.getType() == BlockPos.class && found.trySetAccessible()) {
                        return java.util.Optional.of(found);
                    }
                } catch (final NoSuchFieldException ignored) {
                    // Climb while the subclass has none.
                }
            }
            return java.util.Optional.empty();
        });
        try {
            // Null when the class has no such field or access fails; the field's own value may
            // also be null.
            return field.isPresent() ? (BlockPos) field.get().get(entity) : null;
        } catch (final IllegalAccessException ignored) {
            return null;
        }
    }

    public static Set<ClientSubLevel> reachable(final ClientSubLevel start) {
        final Minecraft mc = Minecraft.getInstance();
        if (start == null || mc.level == null) return Set.of();
        // The cache holds only for the same world and game tick; a new tick or world clears it, so
        // repeated calls within one tick with the same start return the stored set.
        if (graphWorld != mc.level || graphTick != mc.level.getGameTime()) {
            reachableCache.clear();
            graphWorld = mc.level;
            graphTick = mc.level.getGameTime();
        }
        final Set<ClientSubLevel> cached = reachableCache.get(start);
        if (cached != null) return cached;

        final ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        // Keyed by object identity. Each live sub-level dependency adds an edge in both
        // directions, so the graph is undirected.
        final Map<ClientSubLevel, Set<ClientSubLevel>> links = new IdentityHashMap<>();
        for (final ClientSubLevel level : (List<ClientSubLevel>) (List) container.getAllSubLevels()) {
            for (final BlockEntitySubLevelActor actor :
                    (Iterable<BlockEntitySubLevelActor>) (Iterable) level.getPlot().getBlockEntityActors()) {
                try {
                    final Iterable<?> deps = actor.sable$getConnectionDependencies();
                    if (deps == null) continue;
                    for (final Object object : deps) {
                        if (!(object instanceof ClientSubLevel other) || other.isRemoved()) continue;
                        links.computeIfAbsent(level, ignored -> new HashSet<>()).add(other);
                        links.computeIfAbsent(other, ignored -> new HashSet<>()).add(level);
                    }
                } catch (final RuntimeException exception) {
                    // An actor that throws is skipped, and the warning is logged only once per
                    // actor class.
                    if (warned.add(actor.getClass())) {
                        LoggerFactory.getLogger("DrateBex")
                                .warn(
                                        "Cannot inspect connection actor {}",
                                        actor.getClass().getName(),
                                        exception);
                    }
                }
            }
        }
        // Only sub-levels that are not removed can be mapped back from ids, so any id from a
        // server link with no local sub-level is dropped from the result.
        final Map<UUID, ClientSubLevel> byId = new HashMap<>();
        for (final ClientSubLevel level : (List<ClientSubLevel>) (List) container.getAllSubLevels()) {
            if (!level.isRemoved()) byId.put(level.getUniqueId(), level);
        }
        final List<StructureGraph.Edge> edges = new ArrayList<>();
        for (final var entry : links.entrySet()) {
            for (final ClientSubLevel other : entry.getValue()) {
                edges.add(new StructureGraph.Edge(entry.getKey().getUniqueId(), other.getUniqueId()));
            }
        }
        // Server-supplied links join structures that have no local actor dependency between them.
        for (final var link : ServerRenderState.currentLinks()) edges.add(new StructureGraph.Edge(link.a(), link.b()));
        final Set<UUID> ids = StructureGraph.connected(start.getUniqueId(), edges);
        final Set<ClientSubLevel> out = new HashSet<>();
        for (final UUID id : ids) {
            final ClientSubLevel level = byId.get(id);
            if (level != null) out.add(level);
        }
        // An immutable copy is both cached and returned, so callers cannot change the cached set.
        final Set<ClientSubLevel> copy = Set.copyOf(out);
        reachableCache.put(start, copy);
        return copy;
    }

    private static final Map<ClientSubLevel, Set<ClientSubLevel>> reachableCache = new IdentityHashMap<>();

    private static ClientLevel graphWorld;
    private static long graphTick = Long.MIN_VALUE;

    private static final Set<Class<?>> warned = new HashSet<>();

    /** Recomputes the hidden sets for the current display. */
    public static void update() {
        final Minecraft mc = Minecraft.getInstance();
        // On a world change every set from the old world is dropped before anything is computed.
        if (mc.level != lastWorld) {
            hiddenBlocks = Set.of();
            hiddenEntities = Set.of();
            family = Set.of();
            lastWorld = mc.level;
        }
        if (mc.level == null) return;
        final Set<BlockEntity> blocks = new HashSet<>();
        final Set<Entity> entities = new HashSet<>();
        if (DisplayRenderer.active()) {
            // A null owner gives an empty family, so nothing is collected for block entities.
            family = reachable(DisplayRenderer.owner());
            for (final ClientSubLevel level : family) {
                for (final PlotChunkHolder holder : level.getPlot().getLoadedChunks()) {
                    for (final BlockEntity entity :
                            holder.getChunk().getBlockEntities().values()) {
                        // A block entity is hidden when shouldHide matches it or it is a panel
                        // screen at a kept position in a member structure; removed ones are
                        // skipped.
                        if ((shouldHide(entity.getBlockPos())
                                        || (DisplayRenderer.member(level)
                                                && DisplayRenderer.keeps(entity.getBlockPos())
                                                && DisplayRenderer.panelScreen(entity.getBlockPos())))
                                && !entity.isRemoved()) {
                            blocks.add(entity);
                        }
                    }
                }
            }
            for (final Entity entity : mc.level.entitiesForRendering()) {
                if (entity.isRemoved()) continue;
                // Contraptions are hidden when their controller position lies in a connected
                // structure, found reflectively.
                if (entity instanceof AbstractContraptionEntity) {
                    final BlockPos pos = controller(entity);
                    if (pos != null && connected(at(pos))) entities.add(entity);
                } else if (entity instanceof LivingEntity && entity != mc.getCameraEntity()) {
                    // Living entities follow the structure they stand in or ride on.
                    final ClientSubLevel rooting = entityOwner(entity);
                    // Living entities other than the camera entity are decided by
                    // VehicleVisibility from whether their owning structure is connected and
                    // whether the display retains them.
                    if (VehicleVisibility.hide(
                            true,
                            false,
                            connected(rooting),
                            DisplayRenderer.retainsEntity(entity, rooting),
                            entity == mc.getCameraEntity())) {
                        entities.add(entity);
                    }
                }
            }
        } else {
            family = Set.of();
        }
        publish(blocks, entities);
    }

    private static void publish(final Set<BlockEntity> blocks, final Set<Entity> entities) {
        // The previous sets are kept so only the differences are sent to Flywheel.
        final Set<BlockEntity> oldBlocks = hiddenBlocks;
        final Set<Entity> oldEntities = hiddenEntities;
        hiddenBlocks = Set.copyOf(blocks);
        hiddenEntities = Set.copyOf(entities);
        // Without a world or a visualization manager the sets are still replaced but no visuals
        // are queued.
        if (lastWorld == null) return;
        final var manager = VisualizationManager.get(lastWorld);
        if (manager == null) return;
        // For example, with old {A,B} and new {B,C}: C is queued for removal, A is queued for
        // re-adding unless it has been removed, and B is left untouched.
        for (final BlockEntity entity : blocks) {
            if (!oldBlocks.contains(entity)) manager.blockEntities().queueRemove(entity);
        }
        for (final BlockEntity entity : oldBlocks) {
            if (!blocks.contains(entity) && !entity.isRemoved()) {
                manager.blockEntities().queueAdd(entity);
            }
        }
        for (final Entity entity : entities) {
            if (!oldEntities.contains(entity)) manager.entities().queueRemove(entity);
        }
        for (final Entity entity : oldEntities) {
            if (!entities.contains(entity) && !entity.isRemoved()) {
                manager.entities().queueAdd(entity);
            }
        }
    }

    public static void reset() {
        // Publishing empty sets re-adds the visuals of everything that was hidden; lastWorld is
        // left as it is.
        family = Set.of();
        publish(Set.of(), Set.of());
    }
}
