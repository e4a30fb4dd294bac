/*
 * Answers the world questions the highlight tool needs: which sub-level owns a block position,
 * whether two sub-levels are linked, and which contraption entity or controller position belongs
 * to a block or entity. `connected` builds a fresh edge list from every server sub-level's
 * block-entity actors and the `SynaxisLinks` records, then asks `StructureGraph` what is reachable
 * from one side. The two reflective helpers probe members by name and swallow reflection failures,
 * so a missing member yields null. The static `warned` set is shared by all calls.
 */
package dev.dratebex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.dratebex.region.StructureGraph;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.LoggerFactory;

/** Shared world and contraption lookup used by the highlight tool. */
public final class HighlightStructures {
    /**
     * Actor classes whose dependency lookup has already thrown. The set is never cleared, so each
     * class is logged at most once while this class stays loaded.
     */
    private static final Set<Class<?>> warned = new HashSet<>();

    /**
     * Returns null when the level has no sub-level container, the position is outside its bounds,
     * or the chunk has no plot. Lookup is by chunk, so every block in one chunk maps to the same
     * sub-level.
     */
    public static SubLevel at(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || !container.inBounds(pos)) return null;
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        return plot == null ? null : plot.getSubLevel();
    }

    @SuppressWarnings("unchecked")
    public static boolean connected(ServerLevel level, SubLevel a, SubLevel b) {
        // A null on either side counts as unconnected, and the same instance is connected to
        // itself without any scan.
        if (a == null || b == null) return false;
        if (a == b) return true;
        var edges = new ArrayList<StructureGraph.Edge>();
        // The cast through `List<?>` reads the container's list as server sub-levels. Each edge
        // runs from the ship holding the actor to one of its dependencies.
        for (ServerSubLevel ship : (List<ServerSubLevel>) (List<?>) SubLevelContainer.getContainer(level).getAllSubLevels()) {
            for (BlockEntitySubLevelActor actor : (Iterable<BlockEntitySubLevelActor>) (Iterable<?>) ship.getPlot().getBlockEntityActors()) {
                try {
                    Iterable<?> dependencies = actor.sable$getConnectionDependencies();
                    // An actor that returns null dependencies adds no edges.
                    if (dependencies == null) continue;
                    for (SubLevel dep : (Iterable<SubLevel>) dependencies) {
                        // Removed dependencies are skipped, so they cannot link two live
                        // structures.
                        if (!dep.isRemoved())
                            edges.add(new StructureGraph.Edge(ship.getUniqueId(), dep.getUniqueId()));
                    }
                } catch (RuntimeException ex) {
                    // Warn once per failing actor class and keep scanning the rest.
                    if (warned.add(actor.getClass()))
                        LoggerFactory.getLogger("DrateBex")
                            .warn("Cannot inspect highlight connection actor {}", actor.getClass().getName(), ex);
                }
            }
        }
        // Also count the links recorded by SynaxisLinks.
        for (var link : SynaxisLinks.read(level))
            edges.add(new StructureGraph.Edge(link.a(), link.b()));
        // The graph is rebuilt on every call, so the cost grows with the number of sub-levels and
        // actors.
        return StructureGraph.connected(a.getUniqueId(), edges).contains(b.getUniqueId());
    }

    /**
     * Finds the live contraption entity through the block entity's getContraption or
     * getMovedContraption accessor, looked up by reflection.
     */
    public static AbstractContraptionEntity mounted(Level level, BlockPos controller) {
        BlockEntity blockEntity = level.getBlockEntity(controller);
        if (blockEntity == null) return null;
        // `getContraption` is tried first. A missing public method, an access failure or an
        // exception inside the accessor moves on to the next name. A result that is not a
        // contraption, or one that is removed, also falls through.
        for (var name : new String[] {"getContraption", "getMovedContraption"}) {
            try {
                var value = blockEntity.getClass().getMethod(name).invoke(blockEntity);
                if (value instanceof AbstractContraptionEntity contraption && !contraption.isRemoved()) return contraption;
            } catch (ReflectiveOperationException ignored) {}
        }
        return null;
    }

    /** Reads a BlockPos field named controllerPos from the entity's class hierarchy. */
    public static BlockPos controller(Entity entity) {
        // Walks from the runtime class upward but stops before `Entity`, so a field declared on
        // `Entity` or above is never found. The first matching `BlockPos` field that can be opened
        // wins, and its value may itself be null.
        for (Class<?> type = entity.getClass(); type != null && type != Entity.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("controllerPos");
                // `trySetAccessible` returns false rather than throwing when module rules block
                // access, so such a field is simply skipped.
                if (field.getType() == BlockPos.class && field.trySetAccessible()) return (BlockPos) field.get(entity);
            } catch (ReflectiveOperationException ignored) {}
        }
        return null;
    }
}
