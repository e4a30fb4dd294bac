/*
 * Draws the face models and edge overlays of stored panels, either in the world's block-entity
 * stage or, through local, into a caller's buffer for panels on member sub-levels only. Both entry
 * points feed draw, which walks the PanelStore entries and skips panels that are unloaded, air,
 * filtered out or farther than 256 blocks. It groups panels by their owning ClientSubLevel so that
 * every panel of one sub-level shares a single camera-relative pose. For each face set in the
 * entry's mask it picks a screen back model or a plain panel model, then adds edges and animation
 * for visually active faces.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dratebex.PanelStore;
import dev.dratebex.region.ScreenPowerVisibility;
import dev.dratebex.region.VehicleVisibility;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Matrix4f;

@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class PanelRendering {
    /**
     * One pose per sub-level, with null as the key for plain world panels. The pose is already
     * translated to origin, so each panel only needs the small offset from origin to its own
     * block.
     */
    private record Frame(PoseStack pose, BlockPos origin) {
    }

    /**
     * Only the AFTER_BLOCK_ENTITIES stage draws. The shared buffer source is flushed straight away
     * so the panel geometry is submitted within this stage.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        var source = minecraft.renderBuffers().bufferSource();
        draw(event, source, false);
        source.endBatch();
    }

    /**
     * Used by a caller that owns the buffer source: only member panels are drawn, and flushing is
     * left to that caller.
     */
    static void local(RenderLevelStageEvent event, MultiBufferSource source) {
        draw(event, source, true);
    }

    private static void draw(RenderLevelStageEvent event, MultiBufferSource source, boolean localOnly) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        ClientSubLevelContainer container = SubLevelContainer.getContainer(minecraft.level);
        // Fractional tick, used both for the animation time in the live check and for the edge and
        // animation drawing.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        boolean liveScreens = DisplayRenderer.active();
        // Identity keys keep each sub-level object distinct, and the null key collects every panel
        // that is not inside a plot.
        Map<ClientSubLevel, Frame> frames = new IdentityHashMap<>();
        for (PanelStore.Entry entry : PanelStore.entries(minecraft.level)) {
            if (!minecraft.level.hasChunkAt(entry.pos)) {
                continue;
            }
            BlockState state = minecraft.level.getBlockState(entry.pos);
            if (state.isAir()) {
                continue;
            }
            // The panel's chunk is looked up in the sub-level container. A panel whose chunk
            // belongs to no client plot keeps a null sub-level and is drawn in world space.
            ClientSubLevel subLevel = null;
            if (container != null) {
                LevelPlot plot = container.getPlot(new ChunkPos(entry.pos));
                if (plot != null && plot.getSubLevel() instanceof ClientSubLevel found) {
                    subLevel = found;
                }
            }
            boolean member = subLevel != null && (DisplayRenderer.member(subLevel) || Attachments.connected(subLevel));
            boolean live = ScreenPowerVisibility.active(entry.settings.power,
                    entry.settings.animating(minecraft.level.getGameTime() + partial));
            // The local pass keeps only members. The normal pass never skips a panel that is not
            // live; a live one is skipped when the local door pass replaces members, or when
            // VehicleVisibility.hide says so.
            if (localOnly ? !member
                    : live && ((PartitionRenderer.localDoorReplacement() && member) || VehicleVisibility.hide(liveScreens,
                    PartitionRenderer.normalPass(), member, DisplayRenderer.keeps(entry.pos), false))) {
                continue;
            }
            boolean stage = liveScreens || NativeClipRuntime.frame();
            // A panel is treated as a screen only when it is live, some screen stage is running,
            // and DisplayRenderer claims its position.
            boolean screen = live && stage && DisplayRenderer.screen(entry.pos);
            // Preserve earlier deferred world batches in their own render
            // order.
            if (NativeClipRuntime.frame() && member)
                minecraft.renderBuffers().bufferSource().endBatch();
            // The scope is closed after every panel, including panels left early by continue.
            try (NativeClipRuntime.Scope ignored = NativeClipRuntime.scope(member && live)) {
            // The transform moves the world by minus the camera, applies the sub-level's render
            // pose when there is one, then moves to origin. Origin is the plot's centre block, or
            // the camera's block for world panels.
            Frame frame = frames.computeIfAbsent(subLevel, owner -> {
                BlockPos origin = owner == null ? BlockPos.containing(camera) : owner.getPlot().getCenterBlock();
                Matrix4d transform = new Matrix4d().translation(-camera.x, -camera.y, -camera.z);
                if (owner != null)
                    transform.mul(owner.renderPose().bakeIntoMatrix(new Matrix4d()));
                transform.translate(origin.getX(), origin.getY(), origin.getZ());
                PoseStack pose = new PoseStack();
                pose.mulPose(new Matrix4f(transform));
                return new Frame(pose, origin);
            });
            PoseStack pose = frame.pose();
            BlockPos origin = frame.origin();
            pose.pushPose();
            try {
                // For example, a panel at (105,64,-3) with origin (100,64,0) is offset by
                // (5,0,-3).
                pose.translate(entry.pos.getX() - origin.getX(), entry.pos.getY() - origin.getY(),
                        entry.pos.getZ() - origin.getZ());
                // Skip panels more than 256 blocks from the camera.
                Matrix4f absolute = pose.last().pose();
                // m30, m31 and m32 hold the matrix translation, so this sum is the squared
                // camera-space distance; 65536 is 256 squared. The continue still runs the finally
                // block, which pops the pose.
                if (absolute.m30() * absolute.m30() + absolute.m31() * absolute.m31()
                        + absolute.m32() * absolute.m32() > 65536)
                    continue;
                for (Direction direction : Direction.values()) {
                    // The bit is indexed by the 3D data value, so NORTH (value 2) checks bit 4 of
                    // mask and interior.
                    int bit = 1 << direction.get3DDataValue();
                    if ((entry.mask & bit) == 0) {
                        continue;
                    }
                    // Screens ask DisplayRenderer per face; other panels take the face's state
                    // from the interior bits.
                    boolean visualActive = screen ? DisplayRenderer.screenFace(entry.pos, direction)
                            : (entry.interior & bit) != 0;
                    boolean fullscreen = screen && visualActive;
                    if (screen && fullscreen) {
                        BakedModel model = minecraft.getModelManager()
                                .getModel(ScreenEdges.model("panel_back_" + direction.get3DDataValue()));
                        // Light is sampled from the neighbouring block on that side, because the
                        // face looks out into it.
                        minecraft.getBlockRenderer().getModelRenderer().renderModel(pose.last(),
                                source.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)), state, model,
                                1.0f, 1.0f, 1.0f, LevelRenderer.getLightColor(minecraft.level,
                                        entry.pos.relative(direction)),
                                OverlayTexture.NO_OVERLAY);
                    } else {
                        // The model name encodes the face index and whether the face is active,
                        // for example panel_2_1 for an active north face.
                        BakedModel model = minecraft.getModelManager().getModel(
                                ScreenEdges.model("panel_" + direction.get3DDataValue() + "_" + (visualActive ? 1 : 0)));
                        minecraft.getBlockRenderer().getModelRenderer().renderModel(pose.last(),
                                source.getBuffer(RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)), state, model,
                                1.0f, 1.0f, 1.0f, LevelRenderer.getLightColor(minecraft.level,
                                        entry.pos.relative(direction)),
                                OverlayTexture.NO_OVERLAY);
                    }
                    if (visualActive) {
                        if (screen && fullscreen) {
                            ScreenEdges.draw("edges_" + bit, state, pose, source, entry.pos, partial);
                            ScreenAnimation.draw(entry.pos, direction, direction, false, pose, source, partial);
                        } else {
                        // The edges are pushed 1/1024 of a block outward along the face normal.
                        // The pose is popped at once so the animation below is drawn on the face
                        // itself.
                        pose.pushPose();
                        try {
                            // Nudge the edges off the face to avoid z-fighting.
                            pose.translate(direction.getStepX() / 1024d,
                                    direction.getStepY() / 1024d,
                                    direction.getStepZ() / 1024d);
                            ScreenEdges.draw("edges_" + bit, state, pose, source, entry.pos, partial);
                        } finally {
                            pose.popPose();
                        }
                        // Animation for non-screen faces is drawn only in the local pass.
                        if (localOnly)
                            ScreenAnimation.draw(entry.pos, direction, direction, false, pose, source, partial);
                        }
                    }
                }
            } finally {
                // Restores the pose shared by the sub-level before the next panel, then flushes
                // again for member panels under native clipping.
                pose.popPose();
                if (NativeClipRuntime.frame() && member)
                    minecraft.renderBuffers().bufferSource().endBatch();
            }
            }
        }
    }
}
