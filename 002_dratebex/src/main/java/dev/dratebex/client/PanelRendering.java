/*
 * After block entities are drawn, walks every stored panel entry in the client level and draws
 * each face whose bit is set in the entry's mask, using baked panel models plus edge and animation
 * effects. Panels are grouped by the sub-level that owns their chunk. Each group shares one
 * PoseStack, built once per call from the camera offset, the sub-level's render pose and a center
 * block. Each panel pushes a translation relative to that center and pops it in a finally block,
 * so the shared base pose is left unchanged for the next panel. All quads go into the shared
 * buffer source, which is flushed once at the end.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dratebex.PanelStore;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.IdentityHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Matrix4f;

@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class PanelRendering {

    /**
     * Base pose that maps block offsets from origin into camera space, paired with that origin so
     * panels can translate relative to it.
     */
    private record Frame(PoseStack pose, BlockPos origin) {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other stage returns here, so panels are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }

        var level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        final var camera = event.getCamera().getPosition();
        var container = SubLevelContainer.getContainer(level);
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        final float time = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Read once per call; it decides, per panel, whether the vehicle screen path applies.
        final boolean directed = DisplayRenderer.active();
        // Keyed by sub-level instance identity; the null key collects every panel not on a
        // sub-level, which then share a frame centered on the camera's block.
        final var frames = new IdentityHashMap<ClientSubLevel, Frame>();

        for (var entry : PanelStore.entries(level)) {
            // Unloaded chunks and air blocks are skipped without drawing.
            if (!level.hasChunkAt(entry.pos)) {
                continue;
            }

            var state = level.getBlockState(entry.pos);
            if (state.isAir()) {
                continue;
            }

            ClientSubLevel island = null;
            if (container != null) {
                var plot = container.getPlot(new ChunkPos(entry.pos));
                // The plot under the panel's chunk tells which sub-level, if any, carries the
                // panel.
                if (plot != null && plot.getSubLevel() instanceof ClientSubLevel found) {
                    island = found;
                }
            }
            final boolean vehicle = directed && DisplayRenderer.screen(entry.pos);
            // Built only for the first panel of each sub-level in this call; later panels reuse
            // the same pose.
            var frame = frames.computeIfAbsent(island, vessel -> {
                var center = vessel == null
                        ? BlockPos.containing(camera)
                        : vessel.getPlot().getCenterBlock();
                // Order matters: camera offset first, then the sub-level's render pose, then the
                // center, so the remaining per-panel translations are small block offsets in
                // sub-level space.
                var transform = new Matrix4d().translation(-camera.x, -camera.y, -camera.z);
                if (vessel != null) {
                    transform.mul(vessel.renderPose().bakeIntoMatrix(new Matrix4d()));
                }
                transform.translate(center.getX(), center.getY(), center.getZ());
                var pose = new PoseStack();
                pose.mulPose(new Matrix4f(transform));
                return new Frame(pose, center);
            });

            var pose = frame.pose;
            var center = frame.origin;
            pose.pushPose();
            try {
                // Offset from the frame center; for center (1000, 64, 1000) and a panel at (1003,
                // 64, 998) this is (3, 0, -2).
                pose.translate(entry.pos.getX() - center.getX(), entry.pos.getY() - center.getY(),
                        entry.pos.getZ() - center.getZ());

                // Skip panels more than 256 blocks away from the camera.
                var matrix = pose.last().pose();
                // The translation column is the panel origin in camera space; comparing its
                // squared length with 65536, which is 256 squared, avoids a square root.
                if (matrix.m30() * matrix.m30() + matrix.m31() * matrix.m31() + matrix.m32() * matrix.m32()
                        > 65536.0) {
                    // The continue still runs the finally block, so the pushed pose is popped.
                    continue;
                }

                for (Direction dir : Direction.values()) {
                    // One mask bit per face from its 3D data value; NORTH (value 2) gives bit 4.
                    int bit = 1 << dir.get3DDataValue();
                    if ((entry.mask & bit) == 0) {
                        continue;
                    }
                    // In vehicle mode DisplayRenderer decides whether a face is open; otherwise
                    // the matching bit in entry.interior does.
                    boolean open = vehicle ? DisplayRenderer.screenFace(entry.pos, dir)
                            : (entry.interior & bit) != 0;
                    // Open faces in vehicle mode get the back model; every other face gets the
                    // front model chosen by direction and open state.
                    if (vehicle && open) {
                        var model = Minecraft.getInstance().getModelManager()
                                .getModel(ScreenEdges.model("panel_back_" + dir.get3DDataValue()));
                        Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(
                                pose.last(), buffers.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)),
                                state, model, 1.0f, 1.0f, 1.0f,
                                LevelRenderer.getLightColor(level, entry.pos.relative(dir)), OverlayTexture.NO_OVERLAY);
                    } else {
                        var model = Minecraft.getInstance().getModelManager()
                                .getModel(ScreenEdges.model("panel_" + dir.get3DDataValue() + "_" + (open ? 1 : 0)));
                        Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(
                                pose.last(), buffers.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)),
                                state, model, 1.0f, 1.0f, 1.0f,
                                LevelRenderer.getLightColor(level, entry.pos.relative(dir)), OverlayTexture.NO_OVERLAY);
                        if (open) {
                            pose.pushPose();
                            try {
                                // Pushes the edges 1/1024 of a block outward along the face normal
                                // so they do not share a plane with the panel quad.
                                pose.translate(dir.getStepX() / 1024.0, dir.getStepY() / 1024.0,
                                        dir.getStepZ() / 1024.0);
                                ScreenEdges.draw("edges_" + bit, state, pose, buffers, entry.pos, time);
                            } finally {
                                pose.popPose();
                            }
                        }
                    }

                    // In vehicle mode the edges are drawn without the outward nudge, followed by
                    // the screen animation for that face.
                    if (vehicle && open) {
                        ScreenEdges.draw("edges_" + bit, state, pose, buffers, entry.pos, time);
                        ScreenAnimation.draw(entry.pos, dir, dir, false, pose, buffers, time);
                    }
                }
            } finally {
                pose.popPose();
            }
        }

        // Flushes every batched quad from all panels in a single call.
        buffers.endBatch();
    }

}
