/*
 * Answers structure questions about Sable sub-levels and Create contraptions. at finds the
 * sub-level whose plot contains a block position's chunk. family and connected scan every
 * sub-level's block entity actors for live connection dependencies, add the saved SynaxisLinks as
 * extra edges, and let StructureGraph.connected collect what is reachable from a start id. mounted
 * and controller use reflection to find a block entity's contraption and an entity's controller
 * position.
 */
package dev.dratebex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.dratebex.region.StructureGraph;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.LoggerFactory;

public final class HighlightStructures {
	/**
	 * Classes that have already failed inspection. It is static, so each class is warned about at
	 * most once for the life of the process.
	 */
	private static final Set<Class<?>> warned = new HashSet<>();

	public static SubLevel at(Level level, BlockPos position) {
		var container = SubLevelContainer.getContainer(level);

		// A missing container or a position outside its bounds means the block is not in any
		// sub-level.
		if (container == null || !container.inBounds(position))
			return null;

		var plot = container.getPlot(new ChunkPos(position));
		return plot == null ? null : plot.getSubLevel();
	}

	public static Set<UUID> family(ServerLevel level, SubLevel root) {
		if (root == null)
			return Set.of();

		var edges = new ArrayList<StructureGraph.Edge>();

		// Every sub-level is rescanned on each call; nothing is cached between calls.
		for (var subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
			for (var block : subLevel.getPlot().getBlockEntityActors()) {
				try {
					var dependencies = block.sable$getConnectionDependencies();

					if (dependencies != null)
						for (var dependency : dependencies) {
							// Removed dependencies are skipped. Each edge runs from the sub-level
							// that owns the actor to the sub-level it depends on.
							if (!dependency.isRemoved())
								edges.add(new StructureGraph.Edge(
										subLevel.getUniqueId(),
										dependency.getUniqueId()));
						}
				} catch (RuntimeException e) {
					// A failing actor is skipped so the rest of the scan goes on. Its class is
					// logged only the first time.
					if (warned.add(block.getClass()))
						LoggerFactory.getLogger("DrateBex")
								.warn("Cannot inspect structure actor {}", block.getClass().getName(), e);
				}
			}
		}

		for (var link : SynaxisLinks.read(level))
			edges.add(new StructureGraph.Edge(link.a(), link.b()));

		return StructureGraph.connected(root.getUniqueId(), edges);
	}

	public static boolean connected(ServerLevel level, SubLevel subject, SubLevel other) {
		if (subject == null || other == null)
			return false;

		// The same object counts as connected without building any edges.
		if (subject == other)
			return true;

		var edges = new ArrayList<StructureGraph.Edge>();

		for (var candidate : SubLevelContainer.getContainer(level).getAllSubLevels())
			for (var block : candidate.getPlot().getBlockEntityActors()) {
				try {
					var dependencies = block.sable$getConnectionDependencies();

					if (dependencies != null)
						for (var dependency : dependencies)
							if (!dependency.isRemoved())
								edges.add(new StructureGraph.Edge(
										candidate.getUniqueId(),
										dependency.getUniqueId()));
				} catch (RuntimeException e) {
					if (warned.add(block.getClass()))
						LoggerFactory.getLogger("DrateBex")
								.warn("Cannot inspect highlight connection actor {}", block.getClass().getName(), e);
				}
			}

		for (var link : SynaxisLinks.read(level))
			edges.add(new StructureGraph.Edge(link.a(), link.b()));

		// The result is true when other's id is reachable from subject's id through the collected
		// edges.
		var family = StructureGraph.connected(subject.getUniqueId(), edges);
		return family.contains(other.getUniqueId());
	}

	public static AbstractContraptionEntity mounted(Level level, BlockPos position) {
		var entity = level.getBlockEntity(position);

		if (entity == null)
			return null;

		// Tries two public no-argument methods by name, and the first that returns a contraption
		// not yet removed wins. A missing method, or an exception thrown inside the call, surfaces
		// as a ReflectiveOperationException and is ignored.
		for (var name : new String[] {"getContraption", "getMovedContraption"}) {
			try {
				if (entity.getClass().getMethod(name).invoke(entity) instanceof AbstractContraptionEntity contraption
						&& !contraption.isRemoved())
					return contraption;
			} catch (ReflectiveOperationException ignored) {}
		}

		return null;
	}

	public static BlockPos controller(Entity entity) {
		// Walks from the runtime class up to, but not including, Entity, looking for a declared
		// field named controllerPos. A field of the wrong type or one that cannot be made
		// accessible lets the search continue in the superclass. The first match's value is
		// returned, even if it is null.
		for (Class<?> type = entity.getClass(); type != null && type != Entity.class; type = type.getSuperclass())
			try {
				var field = type.getDeclaredField("controllerPos");

				if (field.getType() == BlockPos.class && field.trySetAccessible())
					return (BlockPos) field.get(entity);
			} catch (ReflectiveOperationException ignored) {}

		return null;
	}
}
