/*
 * Draws kept nixie tubes on resting display bodies that no other pass has drawn in the current
 * scene. beginScene() must clear the RENDERED set before other renderers mark() tubes they have
 * drawn. render() then runs at the AFTER_BLOCK_ENTITIES stage and draws only kept, unhidden tubes
 * missing from that set. eye() gives renderers the viewer's eye in plot space, so view-dependent
 * drawing agrees with the body's pose.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Renders the kept nixie tubes of each resting body that were not already drawn in the current
 * scene, using the body's render pose around its plot center.
 */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class CabinInstruments {

    /**
     * Identity-based, so tubes are matched by reference rather than by any equals() they may
     * define.
     */
    private static final Set<NixieTubeBlockEntity> RENDERED =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * If this is not called at the start of each scene, tubes marked in an earlier scene stay
     * excluded from render().
     */
    public static void beginScene() {
        RENDERED.clear();
    }

    public static void mark(final NixieTubeBlockEntity nixie) {
        RENDERED.add(nixie);
    }

    /** The viewer's eye position, moved into the instrument's plot space when the eye lies outside that plot. */
    public static Vec3 eye(final NixieTubeBlockEntity nixie, final Entity entity, final float partialTick) {
        final Vec3 actual = entity.getEyePosition(partialTick);
        final ClientSubLevel sub = DisplayRenderer.surfaceOwner(nixie.getBlockPos());
        if (sub == null || !DisplayRenderer.active() || !DisplayRenderer.keeps(nixie.getBlockPos())) {
            return actual;
        }

        final SubLevelContainer container = SubLevelContainer.getContainer((Level) nixie.getLevel());
        if (container == null) return actual;
        final LevelPlot plot = container.getPlot(new ChunkPos(nixie.getBlockPos()));
        // The plot found at the tube must belong to the same sub-level that surfaceOwner reported,
        // otherwise the transform would use the wrong pose.
        if (plot == null || plot.getSubLevel() != sub) return actual;
        // An eye already inside the plot needs no transform.
        if (container.getPlot(new ChunkPos(BlockPos.containing(actual))) == plot) return actual;

        // Inverting the render pose maps a world-space eye back into the plot's own block
        // coordinates.
        final Vector3d local = sub.renderPose().transformPositionInverse(
                new Vector3d(actual.x, actual.y, actual.z));
        return new Vec3(local.x, local.y, local.z);
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || !DisplayRenderer.active()) return;
        final Minecraft minecraft = Minecraft.getInstance();
        if (DisplayRenderer.owner() == null) return;

        for (final DisplayRenderer.Body body : DisplayRenderer.bodies()) {
            // Moving bodies are skipped and left to other rendering.
            if (body.moving() != null) continue;
            final ClientSubLevel sub = body.sub();
            final BlockPos center = sub.getPlot().getCenterBlock();
            final Vec3 camera = event.getCamera().getPosition();
            // The result is camera × renderPose × T(center), and each tube's stack later adds (pos
            // − center), so the net transform is camera × renderPose × T(pos). For example, center
            // (100,64,100) and a tube at (105,64,100) give an offset of (5,0,0), which restores
            // plot position (105,64,100) before the pose and camera shift apply.
            final Matrix4d pose = new Matrix4d()
                    .translation(-camera.x, -camera.y, -camera.z)
                    .mul(sub.renderPose().bakeIntoMatrix(new Matrix4d()))
                    .translate(center.getX(), center.getY(), center.getZ());
            final MultiBufferSource.BufferSource source = minecraft.renderBuffers().bufferSource();
            final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                for (final BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                    // Skips tubes that were already drawn this scene, are not kept by the display,
                    // or are hidden from normal rendering.
                    if (!(blockEntity instanceof NixieTubeBlockEntity nixie) || blockEntity.isRemoved()
                            || RENDERED.contains(nixie) || !DisplayRenderer.keeps(blockEntity.getBlockPos())
                            || Attachments.hide(blockEntity)) continue;
                    final BlockEntityRenderer<NixieTubeBlockEntity> renderer = minecraft
                            .getBlockEntityRenderDispatcher().getRenderer(nixie);
                    if (renderer == null) continue;
                    final PoseStack stack = new PoseStack();
                    stack.mulPose(new Matrix4f(pose));
                    final BlockPos pos = blockEntity.getBlockPos();
                    stack.translate(pos.getX() - center.getX(), pos.getY() - center.getY(),
                            pos.getZ() - center.getZ());
                    // Light is sampled at the tube's plot position in the client level, not at its
                    // posed world position.
                    renderer.render(nixie, partialTick, stack, source,
                            LevelRenderer.getLightColor(minecraft.level, pos), OverlayTexture.NO_OVERLAY);
                }
            }
            // Flushes this body's batched geometry before the next body reuses the same shared
            // buffer source.
            source.endBatch();
        }
    }
}
