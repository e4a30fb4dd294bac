/*
 * Renders screen edge models and screen animations for display blocks and cockpit sliding doors on
 * the client. Every edge draw goes through the shared draw method. It resolves a standalone model
 * by name through a cached location map and may scale alpha by a seam fade taken from cabin
 * settings, game time and a server filter percentage. It then picks a cutout or translucent render
 * type, wrapping the buffer so vertex alpha is scaled. The Display renderer picks edge models from
 * a six-bit face mask. The Door renderer extends the sliding door renderer, offsets and rotates
 * the pose per door half so edges and animations follow the slide, and fades the door panel
 * against the screen's coverage.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;

import dev.dratebex.CabinSettings;
import dev.dratebex.DrateBex;
import dev.dratebex.ThinDisplayBlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws the edge models around screens on display blocks and cockpit doors,
 * together with the screen animations on those faces.
 */
public final class ScreenEdges {
    /**
     * Cache from model name to standalone model location. ConcurrentHashMap keeps computeIfAbsent
     * atomic if renderers resolve names from several threads, and entries are never removed.
     */
    private static final Map<String, ModelResourceLocation> modelIds = new ConcurrentHashMap<>();

    /**
     * Builds the location lazily and returns the cached instance afterwards; for example
     * "edges_36" resolves to omni_display:block/edges_36 as a standalone model.
     */
    public static ModelResourceLocation model(String modelName) {
        return modelIds.computeIfAbsent(modelName,
            name -> ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("omni_display", "block/" + name)));
    }

    /** Draw a standalone block model fullbright at full alpha. */
    public static void draw(String modelName, BlockState state, PoseStack poseStack,
                            MultiBufferSource buffers, BlockPos rootPos, float partialTick) {
        // Full alpha and no explicit settings; the seam fade still applies when rootPos is an
        // active screen.
        draw(modelName, state, poseStack, buffers, rootPos, partialTick, 1.0f);
    }

    /** @param alpha 1 = opaque; lower fades the model. */
    public static void draw(String modelName, BlockState state, PoseStack poseStack,
                            MultiBufferSource buffers, BlockPos rootPos, float partialTick, float alpha) {
        // Passing null settings means the fade depends only on whether DisplayRenderer reports an
        // active screen at rootPos.
        draw(modelName, state, poseStack, buffers, rootPos, partialTick, alpha, null);
    }

    /** Full draw: {@code settings}, or the surface's settings when drawn on an active screen, scale alpha by the seam fade. */
    public static void draw(String modelName, BlockState state, PoseStack poseStack,
                            MultiBufferSource buffers, BlockPos rootPos, float partialTick,
                            float alpha, CabinSettings settings) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        float fadedAlpha = alpha;
        // seamOpacity comes from the server filter as a percentage
        if (settings != null || (DisplayRenderer.active() && DisplayRenderer.screen(rootPos))) {
            // Explicit settings win; otherwise the settings of the screen surface at rootPos are
            // used.
            CabinSettings surface = settings != null ? settings : DisplayRenderer.surfaceSettings(rootPos);
            // Time is game time plus partial tick, so the fade moves smoothly between ticks. The
            // filter percentage is divided by 100, so 40 becomes 0.4, and a missing key gives 0.
            fadedAlpha *= (float) dev.dratebex.region.SeamFade.amount(
                surface.waveBase, surface.waveTimes, surface.waveTargets,
                minecraft.level.getGameTime() + partialTick,
                (ServerRenderState.filter.contains("seamOpacity")
                    ? ServerRenderState.filter.getInt("seamOpacity") : 0) / 100.0);
        }
        // A model faded below 0.001 is skipped entirely rather than drawn invisibly.
        if (fadedAlpha <= 0.001f) return;
        // At 0.999 or above the model counts as opaque and uses cutout without culling; below
        // that, translucent is needed so scaled alpha blends. This threshold must match the one on
        // the buffer choice below, so the alpha wrapper only ever feeds a translucent buffer.
        net.minecraft.client.renderer.RenderType type = fadedAlpha >= 0.999f
            ? net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS)
            : net.minecraft.client.renderer.RenderType.entityTranslucent(
                net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
        // White tint, full-bright lightmap and no overlay, so world lighting never darkens the
        // edges.
        minecraft.getBlockRenderer().getModelRenderer().renderModel(
            poseStack.last(),
            fadedAlpha >= 0.999f ? buffers.getBuffer(type) : new AlphaConsumer(buffers.getBuffer(type), fadedAlpha),
            state,
            minecraft.getModelManager().getModel(model(modelName)),
            1.0f, 1.0f, 1.0f,
            net.minecraft.client.renderer.LightTexture.FULL_BRIGHT,
            net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY
        );
    }

    /** Multiplies every emitted color's alpha channel by {@code alpha}. */
    private record AlphaConsumer(com.mojang.blaze3d.vertex.VertexConsumer out, float alpha)
            implements com.mojang.blaze3d.vertex.VertexConsumer {
        /**
         * Each method forwards to the wrapped consumer and returns this wrapper, not out, so
         * chained vertex calls keep passing through setColor's scaling.
         */
        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
            out.addVertex(x, y, z);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
            // Alpha is rounded after scaling; for example a = 255 with alpha 0.5 gives
            // round(127.5) = 128.
            out.setColor(r, g, b, Math.round(a * alpha));
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
            out.setUv(u, v);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
            out.setUv1(u, v);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
            out.setUv2(u, v);
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
            out.setNormal(x, y, z);
            return this;
        }
    }

    /** Draws the edge models and screen animations for each screen face of a display block. */
    public static final class Display implements BlockEntityRenderer<DrateBex.DisplayEntity> {

        /**
         * The FACES value is a bit mask indexed by Direction.get3DDataValue (DOWN 0, UP 1, NORTH
         * 2, SOUTH 3, WEST 4, EAST 5); north plus east gives 4 + 32 = 36.
         */
        @Override
        public void render(DrateBex.DisplayEntity blockEntity, float partialTick,
                           PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
            BlockState state = blockEntity.getBlockState();
            int faces = state.getValue(DrateBex.DisplayBlock.FACES);
            // Thin displays and trapdoors draw one single-bit model per face, each shifted to its
            // plane; full blocks draw a single model named by the whole mask.
            if (state.is(DrateBex.THIN_DISPLAY.get()) || state.is(DrateBex.TRAPDOOR.get())) {
                // Thin displays and trapdoors: draw each face's edges moved to the block's own plane.
                for (Direction direction : Direction.values()) {
                    // Only faces whose bit is set get an edge model; EAST alone draws "edges_32".
                    if ((faces & (1 << direction.get3DDataValue())) != 0) {
                        // Each block kind computes the plane for that face from its own state.
                        double plane = state.is(DrateBex.TRAPDOOR.get())
                            ? dev.dratebex.CockpitTrapdoor.plane(state, direction)
                            : ThinDisplayBlock.plane(state, direction);
                        // positive-facing edge models already sit at the far side of the block
                        plane -= (direction.getAxisDirection() == Direction.AxisDirection.POSITIVE) ? 1 : 0;
                        // Push and pop wrap each face so one face's translation never carries into
                        // the next.
                        poseStack.pushPose();
                        poseStack.translate(
                            direction.getAxis() == Direction.Axis.X ? plane : 0,
                            direction.getAxis() == Direction.Axis.Y ? plane : 0,
                            direction.getAxis() == Direction.Axis.Z ? plane : 0
                        );
                        // Drawn at full alpha, so only the seam fade can dim these edges.
                        draw("edges_" + (1 << direction.get3DDataValue()), state,
                            poseStack, buffers, blockEntity.getBlockPos(), partialTick);
                        poseStack.popPose();
                    }
                }
            } else if (faces != 0) {
                // Full display block: one model covers the combined faces
                draw("edges_" + faces, state, poseStack, buffers, blockEntity.getBlockPos(), partialTick);
            }
            // screen animations on every screen face
            for (Direction face : Direction.values())
                if ((faces & (1 << face.get3DDataValue())) != 0)
                    ScreenAnimation.draw(blockEntity.getBlockPos(), face, face, false,
                        poseStack, buffers, partialTick);
        }
    }

    /** Sliding door renderer that adds screen edges and screen animations to cockpit doors. */
    public static final class Door extends com.simibubi.create.content.decoration.slidingDoor.SlidingDoorRenderer {

        /**
         * Passes the renderer context straight to the sliding door base renderer.
         */
        public Door(net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context context) {
            super(context);
        }

        /**
         * Moves the pose to one door half's current offset. rotation is the sideways slide
         * direction: clockwise from facing, flipped for a left hinge. Callers pass the door's
         * animation progress in the partialTick parameter.
         */
        private void translateDoor(BlockState state,
                                   float partialTick, boolean upper, PoseStack poseStack) {
            Direction facing = state.getValue(net.minecraft.world.level.block.DoorBlock.FACING);
            Direction rotation = facing.getClockWise();
            if (state.getValue(net.minecraft.world.level.block.DoorBlock.HINGE)
                    == net.minecraft.world.level.block.state.properties.DoorHingeSide.LEFT)
                rotation = rotation.getOpposite();
            // Outward step from the wall, used by both the split and the sliding layout.
            double slide = dev.dratebex.region.SlidingScreenGeometry.out(partialTick);
            // Split doors move outward along facing and vertically per half, with the upper half
            // starting one block up; they have no sideways slide.
            if (dev.dratebex.DrateBex.splitDoor(state)) {
                poseStack.translate(facing.getStepX() * slide,
                    (upper ? 1 : 0) + dev.dratebex.region.SlidingScreenGeometry.vertical(partialTick, upper),
                    facing.getStepZ() * slide);
            } else {
                // Sliding doors move sideways by slink and out by slide, and the upper half is
                // raised slightly less than one full block.
                double slink = dev.dratebex.region.SlidingScreenGeometry.horizontal(partialTick);
                poseStack.translate(
                    rotation.getStepX() * slink + facing.getStepX() * slide,
                    upper ? 0.9980469 : 0.0,
                    rotation.getStepZ() * slink + facing.getStepZ() * slide
                );
            }
        }

        /** Draws the closed door model, both halves at the door's current offset, with its alpha scaled by {@code alpha}. */
        private void opaquePanel(BlockState state,
                                 float partialTick, float alpha, PoseStack poseStack,
                                 MultiBufferSource buffers, int light, int overlay) {
            Direction facing = state.getValue(net.minecraft.world.level.block.DoorBlock.FACING);
            dev.dratebex.region.SlidingScreenGeometry.slide(partialTick);
            dev.dratebex.region.SlidingScreenGeometry.out(partialTick);
            // One translucent consumer with the given alpha is shared by both halves; at alpha 1
            // colors pass through unchanged because round(a * 1) = a.
            AlphaConsumer ghost = new AlphaConsumer(buffers.getBuffer(
                net.minecraft.client.renderer.RenderType.entityTranslucent(
                    net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS)), alpha);
            // Draws the LOWER and then the UPPER half from this single call, each at its own
            // offset.
            for (net.minecraft.world.level.block.state.properties.DoubleBlockHalf half
                    : net.minecraft.world.level.block.state.properties.DoubleBlockHalf.values()) {
                poseStack.pushPose();
                try {
                    translateDoor(state, partialTick, half == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER, poseStack);
                    // The model state is forced closed and set to the half being drawn. Screen
                    // sides are kept only for split doors; sliding doors draw a panel with no
                    // sides.
                    BlockState model = state
                        .setValue(net.minecraft.world.level.block.DoorBlock.OPEN, false)
                        .setValue(net.minecraft.world.level.block.DoorBlock.HALF, half)
                        .setValue(dev.dratebex.CockpitDoor.SIDES,
                            dev.dratebex.DrateBex.splitDoor(state)
                                ? state.getValue(dev.dratebex.CockpitDoor.SIDES) : 0);
                    net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
                    // Uses the ordinary block model with the passed light and overlay, so the
                    // panel is lit like the world, unlike the full-bright edges.
                    minecraft.getBlockRenderer().getModelRenderer().renderModel(
                        poseStack.last(), ghost, model,
                        minecraft.getBlockRenderer().getBlockModel(model),
                        1f, 1f, 1f, light, overlay);
                } finally {
                    poseStack.popPose();
                }
            }
        }

        /**
         * Handles sliding (non-split) doors: the stock or faded door body first, then edges and
         * animations for both halves drawn from the lower block.
         */
        private void renderSliding(SlidingDoorBlockEntity blockEntity, float partialTick,
                                   PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
            BlockState state = blockEntity.getBlockState();
            // SIDES bit 1 puts a screen on the facing side and bit 2 on the opposite side, as the
            // animation calls below show.
            int faces = state.getValue(dev.dratebex.CockpitDoor.SIDES);
            // With a powered or animating screen behind the door, the door's visuals follow the screen's coverage.
            float progress = ((dev.dratebex.mixin.DoorAnimationAccessor) blockEntity).omni$animation().getValue(partialTick);
            dev.dratebex.CabinSettings surface = DisplayRenderer.surfaceSettings(blockEntity.getBlockPos());
            DisplayRenderer.enclosure();
            // A screen counts only with partition rendering on, surface settings present, power on
            // or an animation running at the current game time, and a screen registered at this
            // position.
            boolean screenPresent = PartitionRenderer.enabled()
                && surface != null && (surface.power || surface.animating(blockEntity.getLevel().getGameTime()))
                && DisplayRenderer.screen(blockEntity.getBlockPos());
            // Without a screen, coverage is 1, so edges draw at full alpha and no faded panel is
            // drawn.
            float coverage = !screenPresent ? 1f
                : dev.dratebex.region.DoorScreenFade.coverage(progress);
            // Non-cockpit doors get the stock render. A cockpit door draws a panel only on its
            // lower block and only while coverage is partial; for example coverage 0.3 gives panel
            // alpha 0.7. Cockpit doors with full coverage or no screen draw no body here.
            if (!dev.dratebex.Attachments.cockpitDoor(blockEntity)) super.renderSafe(blockEntity, partialTick, poseStack, buffers, light, overlay);
            else if (state.getValue(net.minecraft.world.level.block.DoorBlock.HALF)
                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER
                    && screenPresent && coverage < 0.999f)
                // the door panel fades out as the screen's coverage grows
                opaquePanel(state, progress, 1f - coverage, poseStack, buffers, light, overlay);
            // Nothing screen-related is drawn for the upper block (the lower block draws both
            // halves), when the door has no screen sides or the screen's coverage has faded the
            // edges to nothing; the panel above is still drawn.
            if (state.getValue(net.minecraft.world.level.block.DoorBlock.HALF)
                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER
                    || faces == 0 || coverage <= 0.001f) return;
            // Same sideways direction rule as translateDoor: clockwise from facing, flipped for a
            // left hinge.
            Direction facing = state.getValue(net.minecraft.world.level.block.DoorBlock.FACING);
            Direction rotation = facing.getClockWise();
            if (state.getValue(net.minecraft.world.level.block.DoorBlock.HINGE)
                    == net.minecraft.world.level.block.state.properties.DoorHingeSide.LEFT)
                rotation = rotation.getOpposite();
            // sideways slide grows quadratically; the step out from the wall saturates at 1/32
            float slide = progress * progress * 13f / 16f;
            // progress 0.05 gives 0.5 / 32 = 0.015625; from progress 0.1 on, out stays at 1/32.
            float out = Math.clamp(progress * 10f, 0f, 1f) / 32f;

            poseStack.pushPose();
            try {
                poseStack.translate(
                    rotation.getStepX() * slide + facing.getStepX() * out,
                    0f,
                    rotation.getStepZ() * slide + facing.getStepZ() * out
                );
                // The door edge models face east at yaw 0, and the other facings rotate from
                // there.
                int yaw = switch (facing) {
                    case SOUTH -> 90;
                    case WEST -> 180;
                    case NORTH -> 270;
                    default -> 0;
                };
                // Translate, rotate, translate back turns the model about the block centre instead
                // of the corner; changing the order would swing it out of the block.
                poseStack.translate(0.5, 0, 0.5);
                poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-yaw));
                poseStack.translate(-0.5, 0, -0.5);
                // lower half
                ScreenEdges.draw("door_edges_" + faces, state, poseStack, buffers, blockEntity.getBlockPos(), partialTick, coverage);
                // Bit 1 animates the facing side and bit 2 the opposite side, each with its own
                // fixed model direction.
                if ((faces & 1) != 0) ScreenAnimation.draw(blockEntity.getBlockPos(), facing, net.minecraft.core.Direction.EAST, true, poseStack, buffers, partialTick, coverage);
                if ((faces & 2) != 0) ScreenAnimation.draw(blockEntity.getBlockPos(), facing.getOpposite(), net.minecraft.core.Direction.WEST, true, poseStack, buffers, partialTick, coverage);
                // upper half
                poseStack.translate(0, 0.9980469, 0);
                ScreenEdges.draw("door_edges_" + faces, state, poseStack, buffers, blockEntity.getBlockPos(), partialTick, coverage);
                // The upper half's animations are keyed to the block above, so they follow that
                // block's screen.
                if ((faces & 1) != 0) ScreenAnimation.draw(blockEntity.getBlockPos().above(), facing, net.minecraft.core.Direction.EAST, true, poseStack, buffers, partialTick, coverage);
                if ((faces & 2) != 0) ScreenAnimation.draw(blockEntity.getBlockPos().above(), facing.getOpposite(), net.minecraft.core.Direction.WEST, true, poseStack, buffers, partialTick, coverage);
            } finally {
                poseStack.popPose();
            }
        }

        /**
         * Sliding doors go to renderSliding. Split doors are drawn entirely from the lower block,
         * so the upper block returns early.
         */
        @Override
        protected void renderSafe(com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity blockEntity,
                                  float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                                  int light, int overlay) {
            BlockState state = blockEntity.getBlockState();
            if (!dev.dratebex.DrateBex.splitDoor(state)) {
                renderSliding(blockEntity, partialTick, poseStack, buffers, light, overlay);
                return;
            }
            // split doors render both halves from the lower block
            if (state.getValue(net.minecraft.world.level.block.DoorBlock.HALF)
                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) return;
            int faces = state.getValue(dev.dratebex.CockpitDoor.SIDES);
            float progress = ((dev.dratebex.mixin.DoorAnimationAccessor) blockEntity).omni$animation().getValue(partialTick);
            dev.dratebex.CabinSettings surface = DisplayRenderer.surfaceSettings(blockEntity.getBlockPos());
            DisplayRenderer.enclosure();
            // Same screen test as in renderSliding; without a screen, coverage is 1.
            float coverage = (PartitionRenderer.enabled()
                    && surface != null
                    && (surface.power || surface.animating(blockEntity.getLevel().getGameTime()))
                    && DisplayRenderer.screen(blockEntity.getBlockPos()))
                ? dev.dratebex.region.DoorScreenFade.coverage(progress)
                : 1f;
            boolean split = dev.dratebex.DrateBex.splitDoor(state);
            // Cockpit status decides whether the body is drawn in every pass or only in the normal
            // one.
            boolean cockpit = dev.dratebex.Attachments.cockpitDoor(blockEntity);
            // cockpit doors draw their body only in the normal pass
            boolean normalPass = PartitionRenderer.normalPass();
            // Non-cockpit doors draw the body in every pass; cockpit doors draw it only in the
            // normal partition pass.
            if (!cockpit || normalPass) {
                // On this path the door is always split, so the closed panel is drawn at alpha 1
                // at its current slide.
                if (dev.dratebex.DrateBex.splitDoor(state)) opaquePanel(state, progress, 1f, poseStack, buffers, light, overlay);
                else super.renderSafe(blockEntity, partialTick, poseStack, buffers, light, overlay);
            }

            // caps for an opened split cockpit door when partition rendering is off
            if (dev.dratebex.DrateBex.splitDoor(state) && cockpit && !PartitionRenderer.enabled() && progress > 0.001f) {
                // Caps are drawn per half, at that half's offset and rotated to facing, only once
                // the door has moved past progress 0.001.
                net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
                Direction facing = state.getValue(net.minecraft.world.level.block.DoorBlock.FACING);
                for (boolean upper : new boolean[] { false, true }) {
                    poseStack.pushPose();
                    try {
                        translateDoor(state, progress, upper, poseStack);
                        int yaw = switch (facing) {
                            case SOUTH -> 90;
                            case WEST -> 180;
                            case NORTH -> 270;
                            default -> 0;
                        };
                        poseStack.translate(0.5, 0.0, 0.5);
                        poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-yaw));
                        poseStack.translate(-0.5, 0.0, -0.5);
                        // Caps use cutout and the block's own light rather than full-bright.
                        minecraft.getBlockRenderer().getModelRenderer().renderModel(poseStack.last(), buffers.getBuffer(
                            net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                                net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS)),
                            state, minecraft.getModelManager().getModel(
                                ScreenEdges.model("split_door_caps")),
                            1f, 1f, 1f, light, overlay);
                    } finally {
                        poseStack.popPose();
                    }
                }
            }
            // With no screen sides, or coverage faded to nothing, no edges or animations are
            // drawn; the body and caps above are already done.
            if (faces == 0 || coverage <= 0.001f) return;
            Direction facing = state.getValue(net.minecraft.world.level.block.DoorBlock.FACING);
            dev.dratebex.region.SlidingScreenGeometry.out(progress);
            // edges and animations on each half, following that half's slide
            for (boolean upper : new boolean[] { false, true }) {
                poseStack.pushPose();
                try {
                    // Each half follows its own slide, so the edges move with that half as it
                    // parts from the other.
                    translateDoor(state, progress, upper, poseStack);
                    {
                        int yaw = switch (facing) {
                            case SOUTH -> 90;
                            case WEST -> 180;
                            case NORTH -> 270;
                            default -> 0;
                        };
                        poseStack.translate(0.5, 0, 0.5);
                        poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-yaw));
                        poseStack.translate(-0.5, 0, -0.5);
                        // Both halves use the same edge model, named by the side mask and faded by
                        // coverage.
                        ScreenEdges.draw("door_edges_" + faces, state, poseStack, buffers, blockEntity.getBlockPos(), partialTick, coverage);
                        // The upper half's animations are keyed to the block above.
                        net.minecraft.core.BlockPos root = upper ? blockEntity.getBlockPos().above() : blockEntity.getBlockPos();
                        if ((faces & 1) != 0) ScreenAnimation.draw(root, facing, net.minecraft.core.Direction.EAST, true, poseStack, buffers, partialTick, coverage);
                        if ((faces & 2) != 0) ScreenAnimation.draw(root, facing.getOpposite(), net.minecraft.core.Direction.WEST, true, poseStack, buffers, partialTick, coverage);
                    }
                } finally {
                    poseStack.popPose();
                }
            }
        }
    }
}
