package dev.dratebex.client;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.dratebex.SynaxisLinks;
import dev.dratebex.region.StructureGraph;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.LoggerFactory;

/**
 * Tracks the block entities and contraptions hidden from normal rendering while a display is
 * active, and the structures connected to the display's owner.
 *
 * <p>{@link #update} rebuilds the hidden sets and tells Flywheel about every change.
 */
public final class Attachments {

    /** Hidden render sets, queried through {@link #hide}. */
    private static volatile Set<BlockEntity> hiddenBlocks = Set.of();
    private static volatile Set<Entity> hiddenEntities = Set.of();

    /** The structures connected to the display's owner this frame. */
    private static Set<ClientSubLevel> family = Set.of();

    /** The level the sets above belong to. */
    private static ClientLevel lastWorld;

    /** Cached {@code controllerPos} field per class that declares one, empty for those that do not. */
    private static final Map<Class<?>, Optional<Field>> controllers = new HashMap<>();

    /** The world and game tick the {@link #reachable} cache belongs to. */
    private static ClientLevel graphWorld;
    private static long graphTick = Long.MIN_VALUE;
    /** The connected set per starting SubLevel, for the current graph state. */
    private static final Map<ClientSubLevel, Set<ClientSubLevel>> reachableCache = new IdentityHashMap<>();
    /** Connection classes already reported as one that cannot be read, so one failure logs once. */
    private static final java.util.Set<Class<?>> warned = new java.util.HashSet<>();

    /** The contraption entities currently hidden. A snapshot, rebuilt on each update. */
    public static Set<Entity> contraptions() {
        return hiddenEntities;
    }

    /** The connected structures {@linkplain #update built} this frame, owner included. */
    public static Set<ClientSubLevel> structures() {
        return family;
    }

    /** True when {@code level} is one of the structures {@linkplain #update built} this frame. */
    public static boolean connected(final ClientSubLevel level) {
        return level != null && family.contains(level);
    }

    /** True when this block entity should be skipped by normal rendering. */
    public static boolean hide(BlockEntity be) {
        // The normal pass always renders.
        if (PartitionRenderer.normalPass()) return false;
        // Besides the published set, a kept panel screen in a member structure is hidden live, so
        // it disappears even before the next update().
        return hiddenBlocks.contains(be)
                || (DisplayRenderer.active()
                        && DisplayRenderer.member(at(be.getBlockPos()))
                        && DisplayRenderer.keeps(be.getBlockPos())
                        && DisplayRenderer.panelScreen(be.getBlockPos()));
    }

    /** True when this contraption should be skipped by normal rendering. */
    public static boolean hide(Entity e) {
        if (PartitionRenderer.normalPass()) return false;
        return hiddenEntities.contains(e);
    }

    /** The structure a block sits in, on the client. */
    private static ClientSubLevel at(final BlockPos pos) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || pos == null) return null;
        final ClientSubLevelContainer c = SubLevelContainer.getContainer(mc.level);
        if (c == null || !c.inBounds(pos)) return null;
        final LevelPlot plot = c.getPlot(new net.minecraft.world.level.ChunkPos(pos));
        return plot != null && plot.getSubLevel() instanceof ClientSubLevel client ? client : null;
    }

    /** Whether this block entity sits in a member structure of the active display and is kept. */
    public static boolean cockpitDoor(final BlockEntity be) {
        return DisplayRenderer.active()
                && DisplayRenderer.member(at(be.getBlockPos()))
                && DisplayRenderer.keeps(be.getBlockPos());
    }

    /**
     * A block is hidden only when its structure is connected to the owner and the display does not
     * keep that position.
     */
    private static boolean shouldHide(BlockPos pos) {
        final ClientSubLevel structure = at(pos);
        return structure != null && family.contains(structure)
                && !DisplayRenderer.keeps(pos);
    }

    /** A contraption's controller, read reflectively from its {@code controllerPos} field. */
    private static BlockPos controller(final Entity e) {
        // Lookup walks up from the runtime class but stops before Entity; a class with no BlockPos
        // field named controllerPos caches empty and is never scanned again.
        final Optional<Field> f = controllers.computeIfAbsent(e.getClass(), c -> {
            for (Class<?> k = c; k != null && k != net.minecraft.world.entity.Entity.class; k = k.getSuperclass()) {
                try {
                    final Field field = k.getDeclaredField("controllerPos");
                    if (field.getType() == BlockPos.class && field.trySetAccessible()) return Optional.of(field);
                } catch (final NoSuchFieldException ignored) {
                }
            }
            return Optional.empty();
        });
        try {
            // A controllerPos field that holds null gives null here, and the caller then leaves
            // that contraption visible.
            return f.isPresent() ? (BlockPos) f.get().get(e) : null;
        } catch (final IllegalAccessException ex) {
            return null;
        }
    }

    /**
     * The SubLevels connected to {@code start}, through both the connection dependencies that
     * {@code BlockEntitySubLevelActor.sable$getConnectionDependencies} reports and the links
     * from {@link SynaxisLinks}. The result is cached for the current game tick.
     */
    public static Set<ClientSubLevel> reachable(ClientSubLevel start) {
        final Minecraft mc = Minecraft.getInstance();
        if (start == null || mc.level == null) return Set.of();
        // The cache is valid within one game tick.
        if (graphWorld != mc.level || graphTick != mc.level.getGameTime()) {
            reachableCache.clear();
            graphWorld = mc.level;
            graphTick = mc.level.getGameTime();
        }
        Set<ClientSubLevel> cached = reachableCache.get(start);
        if (cached != null) return cached;
        final ClientSubLevelContainer c = SubLevelContainer.getContainer(mc.level);

        // Anchors, read from each plot's block entity actors.
        final Map<ClientSubLevel, Set<ClientSubLevel>> anchors = new IdentityHashMap<>();
        for (final ClientSubLevel holder : c.getAllSubLevels()) {
            final LevelPlot plot = holder.getPlot();
            for (final BlockEntitySubLevelActor actor : plot.getBlockEntityActors()) {
                // Per actor: an actor whose connections cannot be read is logged once and skipped.
                try {
                    final Iterable<SubLevel> deps = actor.sable$getConnectionDependencies();
                    if (deps == null) continue;
                    for (final SubLevel dep : deps) {
                        if (!(dep instanceof ClientSubLevel other) || other.isRemoved()) continue;
                        // Each dependency is recorded in both directions, so the graph is
                        // undirected and reachable() gives the same set from either end.
                        anchors.computeIfAbsent(holder, k -> new HashSet<>()).add(other);
                        anchors.computeIfAbsent(other, k -> new HashSet<>()).add(holder);
                    }
                } catch (final RuntimeException failure) {
                    // Logging is keyed by actor class, so a class that always fails writes one
                    // warning per session rather than one per frame.
                    if (warned.add(actor.getClass())) {
                        LoggerFactory.getLogger("DrateBex").warn(
                                "Cannot inspect connection actor {}", actor.getClass().getName(), failure);
                    }
                }
            }
        }
        final Map<UUID, ClientSubLevel> subs = new HashMap<>();
        // Removed SubLevels are left out of this lookup, so a link to one of them can still join
        // the graph but never shows up in the result.
        for (final ClientSubLevel s : c.getAllSubLevels()) if (!s.isRemoved()) subs.put(s.getUniqueId(), s);
        final java.util.List<StructureGraph.Edge> edges = new java.util.ArrayList<>();
        for (var e : anchors.entrySet()) {
            for (final ClientSubLevel other : e.getValue()) {
                edges.add(new StructureGraph.Edge(e.getKey().getUniqueId(), other.getUniqueId()));
            }
        }
        // Server-supplied links are added as plain UUID edges; an endpoint with no matching live
        // SubLevel is dropped when ids are mapped back below.
        for (final SynaxisLinks.Link link : ServerRenderState.currentLinks()) {
            edges.add(new StructureGraph.Edge(link.a(), link.b()));
        }
        Set<UUID> ids = StructureGraph.connected(start.getUniqueId(), edges);
        final Set<ClientSubLevel> locals = new java.util.HashSet<>();
        for (final UUID id : ids) {
            final ClientSubLevel s = subs.get(id);
            if (s != null) locals.add(s);
        }
        // The result is immutable so callers sharing the cached set cannot change it for later
        // lookups in the same tick.
        cached = Set.copyOf(locals);
        reachableCache.put(start, cached);
        return cached;
    }

    /** Rebuilds the hidden sets for the current display state. */
    public static void update() {
        final Minecraft mc = Minecraft.getInstance();
        // Switching or leaving a world drops every set without telling Flywheel, since the old
        // manager belongs to the previous world.
        if (mc.level != lastWorld) {
            // A world change drops every set.
            hiddenBlocks = Set.of();
            hiddenEntities = Set.of();
            family = Set.of();
            lastWorld = mc.level;
        }
        if (mc.level == null) return;

        // Rebuild both hidden sets from scratch and publish the difference.
        final Set<BlockEntity> desired = new HashSet<>();
        final Set<Entity> desiredEntities = new HashSet<>();

        if (DisplayRenderer.active()) {
            // In the owner's connected structures, hide every block entity that is not kept,
            // and in member structures also the kept panel screens.
            family = reachable(DisplayRenderer.owner());
            for (ClientSubLevel h : family) {
                for (PlotChunkHolder holder : h.getPlot().getLoadedChunks()) {
                    for (BlockEntity e : holder.getChunk().getBlockEntities().values()) {
                        if (e.isRemoved()) continue;
                        if (shouldHide(e.getBlockPos())
                                || DisplayRenderer.member(h)
                                        && DisplayRenderer.keeps(e.getBlockPos())
                                        && DisplayRenderer.panelScreen(e.getBlockPos())) desired.add(e);
                    }
                }
            }
            // Contraptions whose controller sits in one of the connected structures.
            for (final Entity ent : mc.level.entitiesForRendering()) {
                if (ent instanceof AbstractContraptionEntity && !ent.isRemoved()) {
                    final BlockPos ctrlPos = controller(ent);
                    // A contraption is hidden only when its controller block lies inside a
                    // connected structure, not when the entity itself does.
                    if (ctrlPos != null && connected(at(ctrlPos))) desiredEntities.add(ent);
                }
            }
        } else {
            family = Set.of();
        }

        publish(desired, desiredEntities);
    }

    private static void publish(Set<BlockEntity> desired, Set<Entity> desiredEntities) {
        // The old sets are read before the new ones are published, so the diff below compares
        // against what was really hidden until now.
        Set<BlockEntity> oldBlocks = hiddenBlocks;
        Set<Entity> oldEntities = hiddenEntities;
        hiddenBlocks = Set.copyOf(desired);
        hiddenEntities = Set.copyOf(desiredEntities);
        // With no world there is no Flywheel manager to notify, but the published sets are still
        // replaced so hide() answers from the new state.
        if (lastWorld == null) return;
        final dev.engine_room.flywheel.api.visualization.VisualizationManager flw =
                dev.engine_room.flywheel.api.visualization.VisualizationManager.get(lastWorld);
        if (flw == null) return;
        // Newly hidden block entities are removed from Flywheel's visuals and ones no longer
        // hidden are added back; entries already removed from the world are not re-added.
        for (BlockEntity be : desired) if (!oldBlocks.contains(be)) flw.blockEntities().queueRemove(be);
        for (BlockEntity be : oldBlocks) {
            if (desired.contains(be) || be.isRemoved()) continue;
            flw.blockEntities().queueAdd(be);
        }
        for (Entity e : desiredEntities) if (!oldEntities.contains(e)) flw.entities().queueRemove(e);
        for (Entity e : oldEntities) {
            if (desiredEntities.contains(e) || e.isRemoved()) continue;
            flw.entities().queueAdd(e);
        }
    }

    /** Clears the connected structures and restores everything hidden. */
    public static void reset() {
        family = Set.of();
        publish(Set.of(), Set.of());
    }
}
