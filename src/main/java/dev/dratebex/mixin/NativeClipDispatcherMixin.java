/*
 * Splits Sable sub-level rendering into two passes when NativeClipRuntime.frame() is true. The
 * wrapped calls are section layers, after-section drawing and block entities, and the runtime's
 * related(level) flag picks each level's pass. Levels with the flag false are drawn first, then
 * those with it true, each pass inside NativeClipRuntime.scope(related). When no frame is active,
 * every call goes straight to the original. For block entities, the renderer is also wrapped so
 * that each entity can get its own scope or preserve block. The shared buffer source is flushed
 * around each scope so that batched geometry is drawn under the state it was queued with.
 */
package dev.dratebex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.dratebex.client.MozangView;
import dev.dratebex.client.NativeClipRuntime;
import dev.dratebex.region.BoundModelRules;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;

/**
 * The vanilla and fancy dispatchers get identical wrapping, so the two-pass split holds whichever
 * of them does the drawing.
 */
@Mixin(targets = {
	"dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher",
	"dev.ryanhcode.sable.sublevel.render.dispatcher.FancySubLevelRenderDispatcher"
}, remap = false)
abstract class NativeClipDispatcherMixin {
	// Builds a new list in the input's order with only the levels whose related flag equals the
	// argument. For example, levels A (false), B (true), C (false) give [A, C] for false and [B]
	// for true. So each level reaches the original in exactly one pass, provided related() gives
	// the same answer on both calls.
	private static List<ClientSubLevel> omni$subset(Iterable<ClientSubLevel> levels, boolean related) {
		ArrayList<ClientSubLevel> subset = new ArrayList<>();
		for (ClientSubLevel level : levels)
			if (NativeClipRuntime.related(level) == related)
				subset.add(level);
		return subset;
	}

	@WrapMethod(method = "renderSectionLayer")
	private void omni$sections(
		Iterable<ClientSubLevel> levels, RenderType layer, ShaderInstance shader, double cameraX,
		double cameraY, double cameraZ, Matrix4f modelView, Matrix4f projection, float partialTick,
		Operation<Void> original
	) {
		// Outside a clip frame there is no split and no scope; the original sees the full
		// iterable.
		if (!NativeClipRuntime.frame()) {
			original.call(levels, layer, shader, cameraX, cameraY, cameraZ, modelView, projection, partialTick);
			return;
		}
		// Unrelated levels always go before related ones. An empty subset is skipped, so the
		// original is never called with an empty list and no scope is opened for nothing.
		for (boolean related : new boolean[] { false, true }) {
			List<ClientSubLevel> subset = omni$subset(levels, related);
			if (subset.isEmpty())
				continue;
			// Try-with-resources closes the scope even if the original throws, so the next pass or
			// caller does not inherit it.
			try (NativeClipRuntime.Scope ignored = NativeClipRuntime.scope(related)) {
				original.call(subset, layer, shader, cameraX, cameraY, cameraZ, modelView, projection, partialTick);
			}
		}
	}

	@WrapMethod(method = "renderAfterSections")
	private void omni$after(
		Iterable<ClientSubLevel> levels, double cameraX, double cameraY, double cameraZ,
		Matrix4f modelView, Matrix4f projection, float partialTick, Operation<Void> original
	) {
		if (!NativeClipRuntime.frame()) {
			original.call(
				levels, cameraX, cameraY, cameraZ, modelView, projection, partialTick
			);
			return;
		}
		for (boolean related : new boolean[] { false, true }) {
			List<ClientSubLevel> subset = omni$subset(levels, related);
			if (subset.isEmpty())
				continue;
			try (NativeClipRuntime.Scope ignored = NativeClipRuntime.scope(related)) {
				original.call(
					subset, cameraX, cameraY, cameraZ, modelView, projection,
					partialTick
				);
			}
		}
	}

	@WrapMethod(method = "renderBlockEntities")
	private void omni$blocks(
		Iterable<ClientSubLevel> levels, SubLevelRenderDispatcher.BlockEntityRenderer renderer,
		double cameraX, double cameraY, double cameraZ, float partialTick, Operation<Void> original
	) {
		if (!NativeClipRuntime.frame()) {
			original.call(levels, renderer, cameraX, cameraY, cameraZ, partialTick);
			return;
		}
		// Effectively final copy of the caller's renderer, kept for the anonymous wrapper to
		// forward to.
		SubLevelRenderDispatcher.BlockEntityRenderer delegate = renderer;
		SubLevelRenderDispatcher.BlockEntityRenderer retained = new SubLevelRenderDispatcher.BlockEntityRenderer() {
			@Override
			public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
				return delegate.getBlockEntityRenderDispatcher();
			}

			@Override
			public void renderSingleBE(
				BlockEntity entity, PoseStack pose, float delta, double cx, double cy, double cz
			) {
				// Any mode other than ORDINARY forces the related scope plus a model-view scope
				// chosen by that mode, whatever pass the entity's level is in.
				BoundModelRules.Mode mode = MozangView.mode(entity);
				if (mode != BoundModelRules.Mode.ORDINARY) {
					MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
					// Flushes geometry queued by earlier entities so it is not drawn under this
					// entity's scopes.
					buffers.endBatch();
					try (NativeClipRuntime.Scope ignored = NativeClipRuntime.scope(true);
						 NativeClipRuntime.ModelViewScope ignoredView = MozangView.scope(mode)) {
						delegate.renderSingleBE(entity, pose, delta, cx, cy, cz);
						// The second flush sits inside the try so this entity's geometry is drawn
						// before both scopes close.
						buffers.endBatch();
					}
					return;
				}
				// Ordinary entities that are not retained render directly, with no extra flush.
				if (!NativeClipRuntime.retained(entity)) {
					delegate.renderSingleBE(entity, pose, delta, cx, cy, cz);
					return;
				}
				MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
				buffers.endBatch();
				// Retained entities render inside a preserve block, bracketed by flushes just like
				// the mode case above.
				try (NativeClipRuntime.Preserve ignored = NativeClipRuntime.preserve()) {
					delegate.renderSingleBE(entity, pose, delta, cx, cy, cz);
					buffers.endBatch();
				}
			}
		};
		// The same buffer source serves both passes. Flushing before a pass keeps earlier geometry
		// out of its scope, and flushing inside the try draws the pass's own geometry before the
		// scope ends.
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		for (boolean related : new boolean[] { false, true }) {
			List<ClientSubLevel> subset = omni$subset(levels, related);
			if (subset.isEmpty())
				continue;
			buffers.endBatch();
			try (NativeClipRuntime.Scope ignored = NativeClipRuntime.scope(related)) {
				original.call(subset, retained, cameraX, cameraY, cameraZ, partialTick);
				buffers.endBatch();
			}
		}
	}
}
