/*
 * Collects, in one quad batch per call, the back-facing sides of panels stored in the world or on
 * sub-levels and of panels on moving contraptions, then uploads and draws them with the caller's
 * shader and matrices. Every panel is paired with a Frame: a matrix from block space to
 * camera-relative space, plus the eye position in that block space, used to tell which faces are
 * seen from behind. Frames are cached per sub-level by identity within one call; each contraption
 * gets its own. When no face qualifies, nothing is uploaded and render state is left alone.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.dratebex.HighlightStructures;
import dev.dratebex.PanelStore;
import dev.dratebex.region.PartitionSurface;
import dev.dratebex.region.ScreenCoordinates;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.IdentityHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/// Draws the back-facing sides of static and moving panels as quads with the given shader.
final class PanelBackOcclusion {
	private record Frame(Matrix4d relative, Vector3d localEye) {
	}

	static void draw(Camera camera, Matrix4f modelview, Matrix4f projection, float partialTick,
	                 ShaderInstance shader) {
		var level = Minecraft.getInstance();
		if (level.level == null) return;
		var eye = camera.getPosition();
		var container = SubLevelContainer.getContainer(level.level);
		// `IdentityHashMap` accepts a null key, so all panels outside sub-levels share one
		// identity-matrix frame.
		var frames = new IdentityHashMap<ClientSubLevel, Frame>();
		// Starts with 262144 bytes and is freed on exit; POSITION_TEX_COLOR vertices take 24
		// bytes, so 96 bytes per quad.
		try (var heap = new ByteBufferBuilder(262144)) {
			var vertices = new BufferBuilder(heap,
					VertexFormat.Mode.QUADS,
					DefaultVertexFormat.POSITION_TEX_COLOR);
			var faces = 0;
			for (var entry : PanelStore.entries(level.level)) {
				// Skips panels in unloaded chunks and positions that have turned to air.
				if (!level.level.hasChunkAt(entry.pos)
						|| level.level.getBlockState(entry.pos).isAir()) continue;
				ClientSubLevel sub = null;
				if (container != null) {
					// The sub-level is found through the plot that owns the panel's chunk.
					var plot = container.getPlot(new ChunkPos(entry.pos));
					if (plot != null && plot.getSubLevel() instanceof ClientSubLevel client)
						sub = client;
				}
				// skip panels on removed sub-levels
				if (sub != null && sub.isRemoved()) continue;
				var frame = frames.computeIfAbsent(sub, targetSub -> {
					var matrix = targetSub == null ? new Matrix4d()
							: targetSub.renderPose().bakeIntoMatrix(new Matrix4d());
					return new Frame(new Matrix4d().translation(-eye.x, -eye.y, -eye.z).mul(matrix),
							ScreenCoordinates.localEye(matrix,
									new Vector3d(eye.x, eye.y, eye.z)));
				});
				faces += emit(vertices, entry.pos, entry.mask, frame);
			}
			// panels on moving contraptions, from their per-tick snapshot
			for (var entity : level.level.entitiesForRendering()) {
				if (!(entity instanceof AbstractContraptionEntity contraption)
						|| contraption.isRemoved() || !contraption.isReadyForRender()
						|| contraption.getContraption() == null) continue;
				var controller = HighlightStructures.controller(contraption);
				// With no controller sub-level, `pose` returns the contraption's own transform.
				var sub = controller != null
						&& HighlightStructures.at(level.level, controller)
						instanceof ClientSubLevel client ? client : null;
				var matrix = MovingScreenView.pose(contraption, sub,
						partialTick, false);
				var frame = new Frame(new Matrix4d().translation(-eye.x, -eye.y, -eye.z).mul(matrix),
						ScreenCoordinates.localEye(matrix, new Vector3d(eye.x, eye.y, eye.z)));
				for (var screen : MovingScreenView.snapshot(contraption)
						.values())
					if (screen.mask() != 0)
						faces += emit(vertices, screen.pos(), screen.mask(), frame);
			}
			// Returning here leaves render state untouched; the heap is still closed by the try
			// block.
			if (faces == 0) return;
			// Depth testing with writes, no blending, and culling off so quads draw whatever their
			// winding.
			RenderSystem.enableDepthTest();
			RenderSystem.depthFunc(GlConst.GL_LEQUAL);
			RenderSystem.depthMask(true);
			RenderSystem.disableBlend();
			RenderSystem.disableCull();
			// A temporary dynamic buffer per call; unbinding in `finally` runs even if upload or
			// drawing throws.
			try (var vbo = new VertexBuffer(
					VertexBuffer.Usage.DYNAMIC)) {
				vbo.bind();
				vbo.upload(vertices.buildOrThrow());
				vbo.drawWithShader(modelview, projection, shader);
			} finally {
				VertexBuffer.unbind();
			}
		}
	}

	/**
	 * Returns the number of quads written, which the caller sums to decide whether to draw at all.
	 */
	private static int emit(BufferBuilder vertices, BlockPos pos,
	                        int mask, Frame frame) {
		// skip plates farther than 256 blocks from the camera
		if (frame.relative().transformPosition(new Vector3d(
				pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)).lengthSquared()
				> 65536.0) return 0;
		var emitted = 0;
		for (var face : Direction.values()) {
			if ((mask & 1 << face.get3DDataValue()) == 0) continue;
			// The face plane in block coordinates: 1 on positive faces, 0 on negative ones.
			var depth = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
			// only faces seen from behind
			if (PartitionSurface.frontFacing(
					face.get3DDataValue(),
					frame.localEye().x - pos.getX(),
					frame.localEye().y - pos.getY(),
					frame.localEye().z - pos.getZ(), depth)) continue;
			// nudged slightly off the face plane to avoid z-fighting
			depth += (face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1)
					* 0.0009375;
			// The four corners go around the face in order, as QUADS mode needs, and double as the
			// UVs.
			for (var corner : new double[][] {
					{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
				var local = PartitionSurface.point(
						face.get3DDataValue(), corner[0], corner[1], depth);
				var point = frame.relative().transformPosition(new Vector3d(
						pos.getX() + local[0], pos.getY() + local[1], pos.getZ() + local[2]));
				vertices.addVertex((float) point.x, (float) point.y, (float) point.z)
						.setUv((float) corner[0], (float) corner[1])
						.setColor(255, 255, 255, 255);
			}
			emitted++;
		}
		return emitted;
	}
}
