/*
 * Renders the screen-edge frame models and screen animations for display blocks, cockpit trapdoors
 * and sliding cockpit doors. Each renderer works out a pose and an opacity, then calls the shared
 * draw chain, which fades by the seam wave, picks a vertex buffer and renders a cached standalone
 * model. Door panels and edge models are moved with the same open-animation geometry so that the
 * edges follow the panel. Each pose push is paired with a pop, mostly in finally blocks, so the
 * caller's PoseStack comes back at the depth it was handed in.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorRenderer;

import dev.dratebex.CabinSettings;
import dev.dratebex.CockpitDoor;
import dev.dratebex.CockpitTrapdoor;
import dev.dratebex.DrateBex;
import dev.dratebex.ThinDisplayBlock;
import dev.dratebex.mixin.DoorAnimationAccessor;
import dev.dratebex.region.DoorScreenFade;
import dev.dratebex.region.HatchSlide;
import dev.dratebex.region.SeamFade;
import dev.dratebex.region.SlidingScreenGeometry;
import dev.ryanhcode.sable.Sable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class ScreenEdges {
    /**
     * Caches one ModelResourceLocation per model name, so each frame's string-keyed lookups reuse
     * an id rather than building a new one; the concurrent map tolerates calls from more than one
     * thread.
     */
    private static final Map<String, ModelResourceLocation> modelIds = new ConcurrentHashMap<>();

    /**
     * Maps a name such as "edges_5" to the standalone model "omni_display:block/edges_5", creating
     * and caching the id on first use.
     */
    public static ModelResourceLocation model(String name) {
        return modelIds.computeIfAbsent(name, key -> ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("omni_display", "block/" + key)));
    }

    /**
     * Draws a named edge model at full caller opacity with no override settings.
     */
    public static void draw(String modelName, BlockState state, PoseStack stack,
            MultiBufferSource source, BlockPos pos, float partialTick) {
        draw(modelName, state, stack, source, pos, partialTick, 1);
    }

    public static void draw(String modelName, BlockState state, PoseStack stack,
                            MultiBufferSource source, BlockPos pos, float partialTick, float opacity) {
        draw(modelName, state, stack, source, pos, partialTick, opacity, null);
    }

    public static void draw(String modelName, BlockState state, PoseStack stack,
                            MultiBufferSource source, BlockPos pos, float partialTick,
                            float opacity, CabinSettings overrideSettings) {
        draw(modelName, state, stack, source, pos, partialTick, opacity, overrideSettings, false);
    }

    /**
     * Full draw path; the public overloads fill in opacity 1, null settings and complement false.
     * The final opacity is the caller's opacity times the seam fade, plus 1 - opacity in
     * complement mode.
     */
    private static void draw(String modelName, BlockState state, PoseStack stack,
                             MultiBufferSource source, BlockPos pos, float partialTick,
                             float opacity, CabinSettings overrideSettings, boolean complement) {
        Minecraft minecraft = Minecraft.getInstance();
        float opacityScale = opacity;
        // The seam fade applies when override settings are given, or when this position is a
        // screen and some display, local-scene or native-clip pass is running.
        if (overrideSettings != null || ((DisplayRenderer.active() || LocalScene.drawingSurfaces()
                || NativeClipRuntime.frame() && DisplayRenderer.screen(pos))
                && DisplayRenderer.screen(pos))) {
            CabinSettings settings = overrideSettings != null ? overrideSettings : DisplayRenderer.surfaceSettings(pos);
            // The seam filter value is a percentage: a "seamOpacity" of 40 passes 0.4, and a
            // missing key passes 0.0.
            opacityScale *= (float) SeamFade.amount(settings.waveBase, settings.waveTimes,
                    settings.waveTargets, minecraft.level.getGameTime() + partialTick,
                    ServerRenderState.filter.contains("seamOpacity")
                            ? ServerRenderState.filter.getInt("seamOpacity") / 100.0 : 0.0);
        }
        // In complement mode the part hidden by the caller's opacity is added back
        if (complement) opacityScale += 1 - opacity;
        // Nearly invisible results are skipped entirely instead of emitting vertices with zero
        // alpha.
        if (opacityScale <= 0.001f) return;
        // During local-scene or native-clip screen passes the vertices go to the wave overlay's
        // seam buffers instead of the frame's buffer source; complement draws use the retained
        // seam buffer.
        boolean vanilla = LocalScene.drawingSurfaces()
                || (NativeClipRuntime.frame()
                && DisplayRenderer.screen(pos));
        VertexConsumer consumer = vanilla
                ? complement
                ? ScreenWaveOverlay.retainedSeams()
                : ScreenWaveOverlay.seams()
                : source.getBuffer(opacityScale >= .999f
                ? RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS)
                : RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        // Only partial opacity wraps the consumer; the model is lit with packed full-bright light,
        // so edges do not darken with block light.
        minecraft.getBlockRenderer().getModelRenderer().renderModel(stack.last(),
                opacityScale >= .999f
                        ? consumer
                        : new AlphaConsumer(consumer, opacityScale), state,
                minecraft.getModelManager().getModel(model(modelName)),
                1, 1, 1, 0xf000f0, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Forwards every vertex call to the wrapped consumer unchanged except colour, whose alpha is
     * scaled: vertex alpha 255 at alpha 0.5 gives Math.round(127.5) = 128. Each method returns
     * this, not the wrapped consumer, so chained calls stay inside the wrapper.
     */
    private record AlphaConsumer(VertexConsumer out, float alpha)
            implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            out.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int vertexAlpha) {
            out.setColor(red, green, blue, Math.round(vertexAlpha * alpha));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            out.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            out.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            out.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            out.setNormal(x, y, z);
            return this;
        }
    }

    /**
     * Block-entity renderer for display blocks. FACES is a bitmask indexed by
     * Direction.get3DDataValue (down 0, up 1, north 2, south 3, west 4, east 5).
     */
    public static final class Display implements BlockEntityRenderer<DrateBex.DisplayEntity> {
        @Override
        public void render(DrateBex.DisplayEntity display, float partialTick,
                           PoseStack stack, MultiBufferSource source, int light, int overlay) {
            BlockState state = display.getBlockState();
            int faces = state.getValue(DrateBex.DisplayBlock.FACES);
            // Trapdoors slide as a whole, so they take their own path and skip the per-face code
            // below.
            if (state.is(DrateBex.TRAPDOOR.get())) {
                renderHatch(display, partialTick, stack, source, light, overlay);
                return;
            }
            // Thin displays get one single-face model per set bit, each shifted to that face's
            // plane; other displays use one combined model named by the whole mask.
            if (state.is(DrateBex.THIN_DISPLAY.get()) || state.is(DrateBex.TRAPDOOR.get())) {
                for (Direction face : Direction.values()) {
                    if ((faces & (1 << face.get3DDataValue())) == 0) continue;
                    double plane = state.is(DrateBex.TRAPDOOR.get())
                            ? CockpitTrapdoor.plane(state, face)
                            : ThinDisplayBlock.plane(state, face);
                    // The plane is relative to the block origin; positive faces drop by one so the
                    // model, built at the far side of the block, lands on the plane. A plane of
                    // 0.75 on the east face moves the model 0.25 toward the west.
                    plane -= face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
                    stack.pushPose();
                    stack.translate(face.getAxis() == Direction.Axis.X ? plane : 0,
                            face.getAxis() == Direction.Axis.Y ? plane : 0,
                            face.getAxis() == Direction.Axis.Z ? plane : 0);
                    // A single face's model is named by its bit alone, so east (value 5) draws
                    // "edges_32".
                    draw("edges_" + (1 << face.get3DDataValue()), state,
                            stack, source, display.getBlockPos(), partialTick);
                    stack.popPose();
                }
            } else if (faces != 0) {
                // The combined model is named by the full mask: down plus north gives "edges_5".
                draw("edges_" + faces, state, stack, source, display.getBlockPos(), partialTick);
            }
            // Screen animations are drawn for each set face on every display kind, after the
            // edges.
            for (Direction face : Direction.values())
                if ((faces & (1 << face.get3DDataValue())) != 0)
                    ScreenAnimation.draw(display.getBlockPos(), face, face, false, stack, source, partialTick);
        }
    }

    /**
     * Draws an opening cockpit trapdoor: its closed-state block model, edges and screen animation
     * all slide together along the facing by HatchSlide.distance, faded by DoorScreenFade.coverage
     * of the same animation value.
     */
    private static void renderHatch(DrateBex.DisplayEntity display, float partialTick,
                                    PoseStack stack, MultiBufferSource source, int light, int overlay) {
        // Returns before drawing anything when local door replacement is on and the containing
        // client is a display member.
        if (PartitionRenderer.localDoorReplacement()
                && DisplayRenderer.member(Sable.HELPER.getContainingClient(display))) return;
        BlockState state = display.getBlockState();
        float animation = display.hatchAnimation(partialTick);
        double distance = HatchSlide.distance(animation);
        Direction facing = state.getValue(CockpitTrapdoor.FACING);
        // The closed state is rendered throughout the slide, so the model keeps its shut shape
        // while the translation supplies the movement.
        BlockState solidState = state.setValue(CockpitTrapdoor.OPEN, false);
        float opacity = DoorScreenFade.coverage(animation);
        stack.pushPose();
        try {
            stack.translate(facing.getStepX() * distance, 0, facing.getStepZ() * distance);
            Minecraft minecraft = Minecraft.getInstance();
            // A cockpit-door trapdoor draws its solid body only in the partition renderer's normal
            // pass; other trapdoors always draw it.
            if (!Attachments.cockpitDoor(display) || PartitionRenderer.normalPass())
                minecraft.getBlockRenderer().getModelRenderer().renderModel(stack.last(),
                        source.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS)),
                        solidState, minecraft.getBlockRenderer().getBlockModel(solidState),
                        1, 1, 1, light, overlay);
            int faces = solidState.getValue(DrateBex.DisplayBlock.FACES);
            for (Direction face : Direction.values()) {
                if ((faces & (1 << face.get3DDataValue())) == 0) continue;
                // Same plane adjustment as for thin displays, but applied along Y only, since the
                // hatch edges sit in horizontal planes.
                double plane = CockpitTrapdoor.plane(solidState, face)
                        - (face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0);
                stack.pushPose();
                stack.translate(0, plane, 0);
                draw("edges_" + (1 << face.get3DDataValue()), solidState,
                        stack, source, display.getBlockPos(), partialTick, opacity);
                stack.popPose();
                ScreenAnimation.draw(display.getBlockPos(), face, face, false,
                        stack, source, partialTick, opacity);
            }
        } finally {
            stack.popPose();
        }
    }

    /**
     * Sliding door renderer that adds screen edges and screen animations on top of, or instead of,
     * Create's sliding-door rendering.
     */
    public static final class Door extends SlidingDoorRenderer {
        public Door(BlockEntityRendererProvider.Context context) {
            super(context);
        }

        /**
         * Moves the pose to where one door half sits at this animation value. Split doors move out
         * along the facing and each half moves vertically; other doors slide sideways toward the
         * hinge-dependent side and out.
         */
        private void translateDoor(BlockState state, float animation, boolean upper, PoseStack stack) {
            Direction facing = state.getValue(DoorBlock.FACING);
            // The slide direction is clockwise of the facing, flipped for left-hinged doors.
            Direction side = facing.getClockWise();
            if (state.getValue(DoorBlock.HINGE) == DoorHingeSide.LEFT) side = side.getOpposite();
            double distance = SlidingScreenGeometry.out(animation);
            if (DrateBex.splitDoor(state))
                stack.translate(facing.getStepX() * distance, (upper ? 1 : 0)
                                + SlidingScreenGeometry.vertical(animation, upper),
                        facing.getStepZ() * distance);
            else {
                double slide = SlidingScreenGeometry.horizontal(animation);
                // upper half sits just below a full block up
                stack.translate(side.getStepX() * slide + facing.getStepX() * distance, upper
                                ? 0.9980469 : 0,
                        side.getStepZ() * slide + facing.getStepZ() * distance);
            }
        }

        /**
         * Draws both halves of the door in their closed shape from a single call, translated by
         * translateDoor, through a translucent alpha wrapper, so a caller can fade the whole
         * panel.
         */
        private void opaquePanel(BlockState state, float animation, float alpha, PoseStack stack,
                                 MultiBufferSource source, int light, int overlay) {
            Direction facing = state.getValue(DoorBlock.FACING);
            SlidingScreenGeometry.slide(animation);
            SlidingScreenGeometry.out(animation);
            AlphaConsumer consumer = new AlphaConsumer(source.getBuffer(
                    RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)), alpha);
            for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
                stack.pushPose();
                try {
                    translateDoor(state, animation, half == DoubleBlockHalf.UPPER, stack);
                    // Each half is rendered from a closed state with its HALF set; non-split doors
                    // get SIDES 0, so their panel model carries no side screens.
                    BlockState panel = state.setValue(DoorBlock.OPEN, false)
                            .setValue(DoorBlock.HALF, half)
                            .setValue(CockpitDoor.SIDES, DrateBex.splitDoor(state)
                                    ? state.getValue(CockpitDoor.SIDES) : 0);
                    Minecraft minecraft = Minecraft.getInstance();
                    minecraft.getBlockRenderer().getModelRenderer().renderModel(stack.last(),
                            consumer, panel, minecraft.getBlockRenderer().getBlockModel(panel),
                            1, 1, 1, light, overlay);
                } finally {
                    stack.popPose();
                }
            }
        }

        /**
         * Renders non-split sliding doors. The lower half draws the edge models and screen
         * animations for both halves, lifting the pose for the upper one.
         */
        private void renderSliding(SlidingDoorBlockEntity door, float partialTick,
                                   PoseStack stack, MultiBufferSource source, int light, int overlay) {
            BlockState state = door.getBlockState();
            int faces = state.getValue(CockpitDoor.SIDES);
            float animation = ((DoorAnimationAccessor) door).omni$animation().getValue(partialTick);
            CabinSettings surface = DisplayRenderer.surfaceSettings(door.getBlockPos());
            DisplayRenderer.enclosure();
            // A door counts as a locked display only when partitioning is on, its surface settings
            // exist, the surface is powered or animating, and the position is a screen; only then
            // does it fade by the door animation.
            boolean lockedDisplay = PartitionRenderer.enabled()
                    && surface != null
                    && (surface.power || surface.animating(door.getLevel().getGameTime()))
                    && DisplayRenderer.screen(door.getBlockPos());
            float opacity = lockedDisplay ? DoorScreenFade.coverage(animation) : 1;
            // Branches pick the body: a local opaque panel, Create's own renderer for non-cockpit
            // doors, or, on the lower half, a panel at 1 - opacity so the panel shows as the
            // screen fades out.
            if (PartitionRenderer.localDoorNormal()
                    && !((DoorAnimationAccessor) door).omni$renderSpecial(state))
                opaquePanel(state, animation, 1, stack, source, light, overlay);
            else if (!Attachments.cockpitDoor(door))
                super.renderSafe(door, partialTick, stack, source, light, overlay);
            else if (lockedDisplay && opacity < .999f && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER)
                opaquePanel(state, animation, 1 - opacity, stack, source, light, overlay);
            // The lower block draws the edges of both halves, so the upper one draws none.
            if (faces == 0 || state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) return;
            Direction facing = state.getValue(DoorBlock.FACING);
            Direction side = facing.getClockWise();
            if (state.getValue(DoorBlock.HINGE) == DoorHingeSide.LEFT) side = side.getOpposite();
            float slideAmount = ((DoorAnimationAccessor) door).omni$animation().getValue(partialTick);
            // The edges slide quadratically: at animation 0.5 the slide is 0.25 * 13/16 = 0.203125
            // blocks.
            float slide = slideAmount * slideAmount * 13 / 16f;
            // The outward step reaches its full 1/32 block once animation hits 0.1; at 0.05 it is
            // 0.5/32 = 0.015625.
            float offset = Math.clamp(slideAmount * 10, 0.0F, 1.0F) / 32f;
            stack.pushPose();
            try {
                stack.translate(side.getStepX() * slide + facing.getStepX() * offset, 0,
                        side.getStepZ() * slide + facing.getStepZ() * offset);
                // Edge models are authored for one facing; this angle turns them about the block
                // centre to the door's facing, e.g. west turns by -180 degrees.
                int northY = switch (facing) {
                    case SOUTH -> 90;
                    case WEST -> 180;
                    case NORTH -> 270;
                    default -> 0;
                };
                stack.translate(.5, 0, .5);
                stack.mulPose(Axis.YP.rotationDegrees(-northY));
                stack.translate(-.5, 0, -.5);
                // Complement mode is used while the door is moving, so the edges keep the share
                // the screen fade hides.
                draw("door_edges_" + faces, state, stack, source, door.getBlockPos(),
                        partialTick, opacity, null, animation > .001f);
                // Bit 1 puts a screen animation on the east side using the door facing; bit 2 puts
                // one on the west side using the opposite facing.
                if ((faces & 1) != 0) ScreenAnimation.draw(door.getBlockPos(), facing,
                        Direction.EAST, true, stack, source, partialTick, opacity);
                if ((faces & 2) != 0) ScreenAnimation.draw(door.getBlockPos(), facing.getOpposite(),
                        Direction.WEST, true, stack, source, partialTick, opacity);
                // Lifts the pose to the upper half, the same offset translateDoor uses, and
                // repeats the edges and animations for the block above.
                stack.translate(0, 0.9980469, 0);
                draw("door_edges_" + faces, state, stack, source, door.getBlockPos(),
                        partialTick, opacity, null, animation > .001f);
                if ((faces & 1) != 0) ScreenAnimation.draw(door.getBlockPos().above(), facing,
                        Direction.EAST, true, stack, source, partialTick, opacity);
                if ((faces & 2) != 0) ScreenAnimation.draw(door.getBlockPos().above(), facing.getOpposite(),
                        Direction.WEST, true, stack, source, partialTick, opacity);
            } finally {
                stack.popPose();
            }
        }

        /**
         * Entry point for every door block entity. Non-split doors go to renderSliding; split
         * doors are drawn entirely by their lower half.
         */
        @Override
        protected void renderSafe(SlidingDoorBlockEntity door, float partialTick, PoseStack stack,
                                  MultiBufferSource source, int light, int overlay) {
            // Returns before drawing anything when local door replacement is on and the containing
            // client is a display member.
            if (PartitionRenderer.localDoorReplacement()
                    && DisplayRenderer.member(Sable.HELPER.getContainingClient(door))) return;
            BlockState state = door.getBlockState();
            // With local normal rendering the upper half draws nothing, since the lower half's
            // panel covers both halves.
            if (PartitionRenderer.localDoorNormal()
                    && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) return;
            if (!DrateBex.splitDoor(state)) {
                renderSliding(door, partialTick, stack, source, light, overlay);
                return;
            }
            if (state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) return;
            int faces = state.getValue(CockpitDoor.SIDES);
            float animation = ((DoorAnimationAccessor) door).omni$animation().getValue(partialTick);
            CabinSettings surface = DisplayRenderer.surfaceSettings(door.getBlockPos());
            DisplayRenderer.enclosure();
            // Opacity follows the same locked-display test as in renderSliding; otherwise it stays
            // 1.
            float opacity = PartitionRenderer.enabled() && surface != null
                    && (surface.power || surface.animating(door.getLevel().getGameTime()))
                    && DisplayRenderer.screen(door.getBlockPos())
                    ? DoorScreenFade.coverage(animation) : 1;
            boolean cockpitDoor = Attachments.cockpitDoor(door);
            boolean solid = PartitionRenderer.normalPass();
            // The body is drawn for ordinary doors, or for cockpit doors in the normal pass.
            if (!cockpitDoor || solid) {
                if (DrateBex.splitDoor(state))
                    opaquePanel(state, animation, 1, stack, source, light, overlay);
                else super.renderSafe(door, partialTick, stack, source, light, overlay);
            }
            // While a split cockpit door is open past .001 with partitioning off, each half also
            // gets the "split_door_caps" model, moved and rotated like the edges.
            if (DrateBex.splitDoor(state) && cockpitDoor
                    && !PartitionRenderer.enabled()
                    && animation > .001f) {
                Minecraft minecraft = Minecraft.getInstance();
                Direction facing = state.getValue(DoorBlock.FACING);
                for (boolean upper : new boolean[]{false, true}) {
                    stack.pushPose();
                    try {
                        translateDoor(state, animation, upper, stack);
                        int northY = switch (facing) {
                            case SOUTH -> 90;
                            case WEST -> 180;
                            case NORTH -> 270;
                            default -> 0;
                        };
                        stack.translate(.5, 0, .5);
                        stack.mulPose(Axis.YP.rotationDegrees(-northY));
                        stack.translate(-.5, 0, -.5);
                        minecraft.getBlockRenderer().getModelRenderer().renderModel(stack.last(),
                                source.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS)),
                                state, minecraft.getModelManager().getModel(model("split_door_caps")),
                                1, 1, 1, light, overlay);
                    } finally {
                        stack.popPose();
                    }
                }
            }
            // Edges and animations stop here when no side bits are set or the fade has hidden
            // them.
            if (faces == 0 || opacity <= .001f) return;
            Direction facing = state.getValue(DoorBlock.FACING);
            SlidingScreenGeometry.out(animation);
            // Each half is moved by translateDoor, then rotated to the facing about the block
            // centre before drawing its edges.
            for (boolean upper : new boolean[]{false, true}) {
                stack.pushPose();
                try {
                    translateDoor(state, animation, upper, stack);
                    int northY = switch (facing) {
                        case SOUTH -> 90;
                        case WEST -> 180;
                        case NORTH -> 270;
                        default -> 0;
                    };
                    stack.translate(.5, 0, .5);
                    stack.mulPose(Axis.YP.rotationDegrees(-northY));
                    stack.translate(-.5, 0, -.5);
                    draw("door_edges_" + faces, state, stack, source, door.getBlockPos(),
                            partialTick, opacity);
                    // The upper half's screen animations are keyed to the block above, so each
                    // half uses its own position's screen state.
                    BlockPos pos = upper ? door.getBlockPos().above() : door.getBlockPos();
                    if ((faces & 1) != 0) ScreenAnimation.draw(pos, facing, Direction.EAST, true,
                            stack, source, partialTick, opacity);
                    if ((faces & 2) != 0) ScreenAnimation.draw(pos, facing.getOpposite(),
                            Direction.WEST, true, stack, source, partialTick, opacity);
                } finally {
                    stack.popPose();
                }
            }
        }
    }
}
