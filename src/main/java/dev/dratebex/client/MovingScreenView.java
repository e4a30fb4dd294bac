/*
 * Keeps a client-side view of display screens carried by moving contraptions and draws them each
 * frame after block entities. Screens are read per contraption and cached once per game tick in a
 * weak map keyed by entity; a server sync rewrites the contraption's stored block info, drops that
 * cache and refreshes the renderer. `candidates()` turns each contraption on a sub-level whose
 * screens form an enclosure into a host entity holding the newest settings. `render` draws either
 * those candidates or the renderer's moving bodies, composing `pose()` with a camera offset and
 * asking `inward()` which faces to light.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.dratebex.CabinEntity;
import dev.dratebex.CabinManager;
import dev.dratebex.CabinSettings;
import dev.dratebex.CockpitTrapdoor;
import dev.dratebex.HighlightStructures;
import dev.dratebex.MovingScreens;
import dev.dratebex.DrateBex;
import dev.dratebex.ThinDisplayBlock;
import dev.dratebex.region.Enclosure;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4d;
import org.joml.Matrix4f;

/// Client view of screens carried on moving contraptions: inward faces are decided by the same
/// enclosure as a docked cabin, read through the contraption's transform.
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class MovingScreenView {
	/**
	 * The tick is compared against the level's game time, so an entry goes stale as soon as the
	 * time advances.
	 */
	private record Snapshot(long tick, Map<BlockPos, MovingScreens.Screen> screens) {
	}

	/**
	 * Weak keys let contraption entities be collected without explicit eviction; only `receive`
	 * removes entries by hand.
	 */
	private static final Map<AbstractContraptionEntity, Snapshot> snapshots = new WeakHashMap<>();

	/// The contraption's screens by position, cached once per game tick.
	static Map<BlockPos, MovingScreens.Screen> snapshot(AbstractContraptionEntity entity) {
		var tick = entity.level().getGameTime();
		var cached = snapshots.get(entity);
		if (cached != null && cached.tick == tick)
			return cached.screens;
		// A cache miss returns this freshly built map while storing an unmodifiable copy; if two
		// screens share a position, the later one wins.
		var screens = new HashMap<BlockPos, MovingScreens.Screen>();
		for (var screen : MovingScreens.screens(entity))
			screens.put(screen.pos(), screen);
		snapshots.put(entity, new Snapshot(tick, Map.copyOf(screens)));
		return screens;
	}

	/// A contraption on a sub-level whose screens form a valid enclosure, with a host entity
	/// carrying the newest screen settings.
	public record Candidate(ClientSubLevel sub, CabinEntity host,
	                        Enclosure.Result shape, AbstractContraptionEntity entity) {
	}

	/**
	 * Skips removed or not-yet-renderable contraptions, those whose controller is not on a client
	 * sub-level, those without screens, and those whose screens make `MovingScreens.shape` throw
	 * `IllegalArgumentException`. A new host entity is built on every call.
	 */
	public static List<Candidate> candidates() {
		var level = Minecraft.getInstance();
		var out = new ArrayList<Candidate>();
		for (var entity : level.level.entitiesForRendering()) {
			if (!(entity instanceof AbstractContraptionEntity contraption)
					|| contraption.isRemoved() || !contraption.isReadyForRender()) continue;
			var controller = HighlightStructures.controller(contraption);
			if (!(controller != null && HighlightStructures.at(level.level, controller) instanceof ClientSubLevel sub))
				continue;
			var screens = MovingScreens.screens(contraption);
			if (screens.isEmpty()) continue;
			try {
				var shape = MovingScreens.shape(screens);
				// The screen with the highest `settings().revision` supplies the settings;
				// `orElseThrow` cannot fire because empty lists were skipped above.
				var newest = screens.stream()
						.max(Comparator.comparingLong(
								screen -> screen.settings().revision)).orElseThrow();
				// The host sits at the newest screen's position with the default display state and
				// is only given a level reference, not added to it.
				var host = new CabinEntity(newest.pos(),
						DrateBex.DISPLAY.get().defaultBlockState());
				host.setLevel(level.level);
				host.settings = newest.settings();
				out.add(new Candidate(sub, host, shape, contraption));
			} catch (IllegalArgumentException ignored) {
				// no valid enclosure: not a candidate
			}
		}
		return out;
	}

	/// The contraption's local-to-world transform, composed with the sub-level's pose when there
	/// is one; `physics` picks the logical pose instead of the render pose.
	public static Matrix4d pose(AbstractContraptionEntity entity, ClientSubLevel sub,
	                            float partialTick, boolean physics) {
		// Maps the origin and the three unit vectors through the contraption, so the differences
		// are the images of the basis axes.
		var base = entity.toGlobalVector(Vec3.ZERO, partialTick);
		var x = entity.toGlobalVector(new Vec3(1, 0, 0), partialTick).subtract(base);
		var y = entity.toGlobalVector(new Vec3(0, 1, 0), partialTick).subtract(base);
		var z = entity.toGlobalVector(new Vec3(0, 0, 1), partialTick).subtract(base);
		// Adds the anchor's interpolation lag: with the anchor moving from (0,0,0) to (2,0,0) at
		// partialTick 0.5, the lerp gives (1,0,0), minus (2,0,0) adds (-1,0,0); at partialTick 1
		// it adds nothing.
		var term = base.add(entity.getPrevAnchorVec().lerp(entity.getAnchorVec(), partialTick)
				.subtract(entity.getAnchorVec()));
		// JOML takes these values column by column, so the mapped axes become the first three
		// columns and `term` the translation.
		var local = new Matrix4d(
				x.x, x.y, x.z, 0,
				y.x, y.y, y.z, 0,
				z.x, z.y, z.z, 0,
				term.x, term.y, term.z, 1);
		if (sub == null) return local;
		// The sub-level pose is multiplied on the left, so the contraption's local transform
		// applies first and the sub-level's pose second.
		return (physics ? sub.logicalPose() : sub.renderPose()).bakeIntoMatrix(new Matrix4d()).mul(local);
	}

	/// A face is inward when, for an open shape, the screen's faces include it; otherwise when
	/// the neighbouring cell lies in the interior.
	public static boolean inward(AbstractContraptionEntity entity, Enclosure.Result shape,
	                             BlockPos pos, Direction face) {
		// Positions missing from this tick's snapshot never count as inward.
		var data = snapshot(entity).get(pos);
		if (data == null) return false;
		var faces = MovingScreens.faces(data);
		if (shape.open())
			return (faces & 1 << face.get3DDataValue()) != 0;
		return shape.interior().contains(CabinManager.cell(pos.relative(face)));
	}

	/// Applies a server update of one screen block inside a moving contraption.
	public static void receive(MovingScreens.Sync sync) {
		var level = Minecraft.getInstance();
		// Drops updates for a missing level, an entity that is not a contraption, or a contraption
		// not yet built.
		if (level.level == null
				|| !(level.level.getEntity(sync.entity()) instanceof AbstractContraptionEntity entity)
				|| entity.getContraption() == null) return;
		var infos = entity.getContraption().getBlocks();
		var old = infos.get(sync.pos());
		// Only blocks already stored in the contraption are updated; unknown positions are
		// ignored.
		if (old == null) return;
		var state = old.state();
		if (state.hasProperty(DrateBex.DisplayBlock.FACES))
			state = state.setValue(DrateBex.DisplayBlock.FACES, sync.faces() & 0x3f);
		// Works on a copy so the comparison below can still see the old tag; incoming data is
		// merged over the existing keys.
		var nbt = old.nbt() == null ? new CompoundTag() : old.nbt().copy();
		nbt.merge(sync.data());
		// A sync that changes neither the merged tag nor the state leaves the cache and the
		// renderer untouched.
		if (Objects.equals(old.nbt(), nbt) && state == old.state()) return;
		// drop the per-tick cache so the change shows at once
		snapshots.remove(entity);
		infos.put(sync.pos(), new StructureTemplate.StructureBlockInfo(sync.pos(), state, nbt));
		// Cabin settings are loaded from the sync's own `cabin` compound, not from the merged tag.
		if (entity.getContraption().getBlockEntityClientSide(sync.pos()) instanceof CabinEntity cabin)
			cabin.settings = CabinSettings.load(sync.data().getCompound("cabin"),
					level.level.registryAccess());
		DisplayRenderer.refresh();
	}

	/// Asks the server to stop the contraption.
	public static void stop(AbstractContraptionEntity entity) {
		// Sends the contraption's entity id so the server can look up the same entity.
		PacketDistributor.sendToServer(new MovingScreens.Action(entity.getId(), 2, 0));
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// Draws only at the after-block-entities stage and only while
		// `ServerRenderState.experimental` is set.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
		var world = Minecraft.getInstance();
		if (world.level == null || !ServerRenderState.experimental) return;
		var source = world.renderBuffers().bufferSource();
		var camera = event.getCamera().getPosition();
		var partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Without the renderer, candidates are rebuilt each frame and drawn with panel models
		// only; with it, only bodies that carry a moving contraption are drawn, including
		// interiors, edges and animation.
		if (!DisplayRenderer.active()) {
			// renderer inactive: draw the candidates' panels directly
			for (var candidate : candidates())
				draw(candidate.entity, candidate.sub, candidate.shape, candidate.host.settings,
						event, source, false);
		} else {
			// renderer active: draw each moving body together with its interior
			for (var body : DisplayRenderer.bodies())
				if (body.moving() != null)
					draw(body.moving(), body.sub(), body.shape(), body.settings(), event, source, true);
		}
		// Flushes everything the `draw` calls queued into the shared buffer source.
		source.endBatch();
	}

	/// `rimOcclusion` also draws the interior blocks, the panel backs, the edges and the
	/// animated faces.
	private static void draw(AbstractContraptionEntity entity, ClientSubLevel sub,
	                         Enclosure.Result shape, CabinSettings settings,
	                         RenderLevelStageEvent event, MultiBufferSource source,
	                         boolean rimOcclusion) {
		// Repeats the liveness checks because renderer bodies may still point at contraptions
		// removed since they were collected.
		if (entity.isRemoved() || !entity.isReadyForRender() || entity.getContraption() == null) return;
		var minecraft = Minecraft.getInstance();
		var camera = event.getCamera().getPosition();
		var partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// The camera translation is applied after the contraption pose, giving camera-relative
		// coordinates.
		var poseStack = new Matrix4d().translation(-camera.x, -camera.y, -camera.z)
				.mul(pose(entity, sub, partialTick, false));
		var view = entity.getContraption().getContraptionWorld();

		if (rimOcclusion)
			for (var info : entity.getContraption().getBlocks().values()) {
				if (DrateBex.isScreen(info.state())
						|| !shape.interior().contains(CabinManager.cell(info.pos())))
					continue; // only non-screen blocks inside the interior
				// Each block gets its own stack seeded with a float copy of the combined matrix,
				// so translations never accumulate across blocks.
				var position = new PoseStack();
				position.mulPose(new Matrix4f(poseStack));
				position.translate(info.pos().getX(), info.pos().getY(), info.pos().getZ());
				if (info.state().getRenderShape() == RenderShape.MODEL)
					HighlightModels.render(view, info.pos(), info.state(),
							entity.getContraption().getBlockEntityClientSide(info.pos()),
							position, source, LightTexture.FULL_BRIGHT);
			}

		// Screens are read afresh here, while `inward` answers from the per-tick snapshot.
		for (var screen : MovingScreens.screens(entity)) {
			var pos = screen.pos();
			var state = screen.state();
			var entry = new PoseStack();
			entry.mulPose(new Matrix4f(poseStack));
			entry.translate(pos.getX(), pos.getY(), pos.getZ());
			var faces = 0;

			// collect the inward faces of this plate
			for (var face : Direction.values())
				if (inward(entity, shape, pos, face)) faces |= 1 << face.get3DDataValue();

			// `mask` marks the faces that carry a panel; each gets a model by name. Without rim
			// occlusion, an inward NORTH face (value 2) uses `panel_2_1`; with it, inward faces
			// use `panel_back_2`.
			if (screen.mask() != 0) {
				for (var face : Direction.values()) {
					if ((screen.mask() & 1 << face.get3DDataValue()) == 0) continue;
					var on = (faces & 1 << face.get3DDataValue()) != 0;
					var part = rimOcclusion && on ? "panel_back_" + face.get3DDataValue()
							: "panel_" + face.get3DDataValue() + "_" + (on ? 1 : 0);
					minecraft.getBlockRenderer().getModelRenderer().renderModel(entry.last(),
							source.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)),
							state,
							minecraft.getModelManager().getModel(ScreenEdges.model(part)),
							1, 1, 1, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
				}
			}

			// Edges and animation are drawn only in rim-occlusion mode, and only on inward faces.
			if (!rimOcclusion) continue;
			for (var face : Direction.values()) {
				if ((faces & 1 << face.get3DDataValue()) == 0) continue;
				entry.pushPose();
				try {
					// shift to the face's plane: per block for thin displays and trapdoors,
					// the block face otherwise
					var play = state.is(DrateBex.THIN_DISPLAY.get())
							? ThinDisplayBlock.plane(state, face)
							: state.is(DrateBex.TRAPDOOR.get())
							? CockpitTrapdoor.plane(state, face)
							: (face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0);
					// Subtracting 1 for positive faces makes the shift relative to the face: a
					// plain EAST face gives 1 − 1 = 0, while a plane of 0.875 would shift by
					// −0.125 along X.
					play -= face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
					entry.translate(face.getAxis() == Direction.Axis.X ? play : 0,
							face.getAxis() == Direction.Axis.Y ? play : 0,
							face.getAxis() == Direction.Axis.Z ? play : 0);
					// The model name carries the face's bit, e.g. UP gives `edges_2`.
					ScreenEdges.draw("edges_" + (1 << face.get3DDataValue()), state, entry,
							source, pos, partialTick, 1, settings);
				} finally {
					// Popping in `finally` keeps the stack balanced, so the animation below starts
					// from the unshifted block pose.
					entry.popPose();
				}
				// The callback reuses `inward` so the animation can test neighbouring screens'
				// faces.
				ScreenAnimation.draw(pos, face, face, false, entry, source,
						partialTick, 1, settings, shape, view,
						(neighbor, direction) -> inward(entity, shape, neighbor, direction));
			}

		}
	}

}
