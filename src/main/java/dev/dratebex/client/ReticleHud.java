/*
 * Draws aiming overlays each frame after the level renders. It builds a beam for each powered
 * reticle block on a reachable sub-level and for each reticle block carried by a Create
 * contraption on one. Each beam gets a world-space origin, direction and marker axes. Depending on
 * its settings, a beam is drawn as a fixed-distance marker, a raycast straight beam with an end
 * marker, or a ballistic arc sampled against terrain up to its impact. Per-beam state in traces
 * and curves smooths results between frames and is pruned to the beams built that frame, and every
 * cache is dropped when the client level changes. All geometry goes into two quad buffers: a
 * depth-tested one for arcs and an overlay drawn on top, both rendered with GL state saved and
 * restored.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import dev.dratebex.HighlightStructures;
import dev.dratebex.LaserSettings;
import dev.dratebex.DrateBex;
import dev.dratebex.ReticleBlock;
import dev.dratebex.region.AimSmoothing;
import dev.dratebex.region.AimingGeometry;
import dev.dratebex.region.AimingMarkerScale;
import dev.dratebex.region.CannonBallistics;
import dev.dratebex.region.HudFade;
import dev.dratebex.region.ManualTrajectory;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;

/**
 * All state lives in static fields and is only touched from draw and the helpers it calls.
 */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class ReticleHud {
    /**
     * One aiming source for the current frame. id is the reticle block entity for fixed reticles
     * or a MovingId for contraption ones, and it keys traces and curves. origin and direction
     * drive the straight beam, curveOrigin and curveDirection are where drawCurve starts the arc,
     * and markerRight and markerUp are unit axes perpendicular to the reticle's facing.
     */
    private record Beam(Object id, Vector3d origin, Vector3d direction, int color, boolean line,
            LaserSettings settings, Vector3d curveOrigin, Vector3d curveDirection,
            Vector3d markerRight, Vector3d markerUp) {}

    /**
     * Straight-beam state: distance is the latest raycast result and displayDistance eases toward
     * it; sampled and drawn are System.nanoTime stamps of the last raycast and the last drawn
     * frame.
     */
    private static final class Trace {
        long sampled;
        long drawn;

        double distance;

        double displayDistance;

        /**
         * False until the first frame, so displayDistance snaps to the first result instead of
         * easing up from zero.
         */
        boolean initialized;
    }

    /**
     * Keyed by Beam.id and cut back each frame to the ids of beams built in that frame.
     */
    private static final Map<Object, Trace> traces = new HashMap<>();
    /**
     * Reticle positions inside each contraption, computed once per Contraption; weak keys let
     * discarded contraptions fall out, and the map is also cleared on level change.
     */
    private static final Map<Contraption, List<BlockPos>> moving = new WeakHashMap<>();
    /**
     * Parsed settings kept with the exact NBT instance they came from, so a different tag object
     * forces a reparse.
     */
    private record Stored(CompoundTag tag, LaserSettings settings) {}
    /**
     * Keyed by MovingId; only keys seen in the current frame are kept.
     */
    private static final Map<MovingId, Stored> options = new HashMap<>();

    /**
     * Ballistic state per beam: speed, gravity, time (drawn flight duration) and offset ease
     * toward the settings, while the impact fields come from the last terrain sample and are
     * reused between samples.
     */
    private static final class Curve {
        long last;
        long sampled;
        double speed;
        double gravity;
        double time;
        double offset;

        /**
         * Flight time of the last sampled hit, interpolated inside the sample segment where the
         * hit fell.
         */
        double hitTime;
        boolean initialized;
        boolean hit;
        /**
         * In the sub-level's local space when impactShip is set, otherwise world space.
         */
        Vector3d impact;
        /**
         * Smoothed world-space impact used for the marker; null until the first hit.
         */
        Vector3d displayImpact;
        ClientSubLevel impactShip;
        BlockPos impactBlock;
        Direction impactFace;
    }

    private static final Map<Object, Curve> curves = new HashMap<>();
    /**
     * Level the caches belong to, compared by identity on every frame.
     */
    private static ClientLevel world;

    /**
     * LOW priority places this after normal-priority handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void draw(RenderLevelStageEvent event) {
        // The event fires for several stages per frame; only AFTER_LEVEL draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        var minecraft = Minecraft.getInstance();
        var settings = DisplayRenderer.settings();

        // Checked before the visibility tests so caches are dropped on a world change even while
        // the HUD is hidden; world becomes null when no level is loaded.
        if (minecraft.level != world) {
            traces.clear();
            curves.clear();
            moving.clear();
            options.clear();
            world = minecraft.level;
        }
        // Nothing is drawn with a screen open, aiming or the HUD off, no settings, or no owner;
        // cached state is kept for when drawing resumes.
        if (minecraft.level == null || minecraft.screen != null || !FlightHud.aimingEnabled() || !PartitionRenderer.hudVisible() || settings == null || !settings.hudEnabled || DisplayRenderer.owner() == null) return;

        var brightness = HudAppearance.brightness(settings.hudBrightness);
        var partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fade is evaluated at game time plus partial tick, so it changes smoothly between ticks.
        var fade = (float) HudFade.amount(settings.waveBase, settings.waveTimes, settings.waveTargets, minecraft.level.getGameTime() + partialTick);
        var visibility = HudAppearance.opacity() * fade;
        // Skips all work when the result would be invisible.
        if (visibility < 0.001 || brightness == 0) return;

        // Sub-levels the owner can reach: only reticles on them make beams, and raycasts hand this
        // set to the clip context as sub-levels to ignore.
        var reachable = Attachments.reachable(DisplayRenderer.owner());
        var beams = new ArrayList<Beam>();
        for (var reticle : ReticleBlock.Entity.loaded(minecraft.level)) {
            var position = reticle.getBlockPos();
            if (!(HighlightStructures.at(minecraft.level, position) instanceof ClientSubLevel subLevel) || !reachable.contains(subLevel)) continue;
            var state = minecraft.level.getBlockState(position);
            // Both the block and the laser's power flag must match before a beam is built.
            if (!state.is(DrateBex.RETICLE.get()) || !reticle.laser.power) continue;
            var facing = state.getValue(ReticleBlock.FACING);
            var localSource = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
            // Source sits 0.55 blocks from the block centre along the facing, just past the face;
            // e.g. facing up at (3,4,5) gives (3.5, 5.05, 5.5).
            var source = new Vector3d(position.getX() + .5, position.getY() + .5, position.getZ() + .5).fma(.55, localSource);
            // The sub-level render pose baked into a local-to-world matrix for this frame; the
            // name shadows the static field inside the loop.
            var world = new Matrix4d(subLevel.renderPose().bakeIntoMatrix(new Matrix4d()));
            // Origin, direction and marker axes go to world space, while the curve fields keep the
            // local source and facing as they are.
            beams.add(new Beam(reticle, world.transformPosition(source), world.transformDirection(localSource).normalize(), reticle.laser.color, reticle.laser.line, reticle.laser,
                    new Vector3d(source), new Vector3d(localSource),
                    world.transformDirection(localRight(new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ()))).normalize(),
                    world.transformDirection(localUp(new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ()))).normalize()));
        }
        // Contraption reticle keys seen this frame, used to prune options.
        var movingReachable = new HashSet<MovingId>();
        for (var entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof AbstractContraptionEntity contraptionEntity) || contraptionEntity.isRemoved() || !contraptionEntity.isReadyForRender()) continue;
            var controller = HighlightStructures.controller(contraptionEntity);
            // The sub-level is looked up at the controller position when there is one, otherwise
            // at the entity's block position.
            if (!((controller == null ? HighlightStructures.at(minecraft.level, contraptionEntity.blockPosition()) : HighlightStructures.at(minecraft.level, controller)) instanceof ClientSubLevel subLevel) || !reachable.contains(subLevel)) continue;
            var contraption = contraptionEntity.getContraption();
            // Scanned once per contraption and reused; the loop below rechecks each position
            // against the current blocks.
            var blockPositions = moving.computeIfAbsent(contraption, value -> value.getBlocks().values().stream().filter(info -> info.state().is(DrateBex.RETICLE.get())).map(StructureTemplate.StructureBlockInfo::pos).toList());
            if (blockPositions.isEmpty()) continue;
            // local is the world image of the contraption origin; x, y and z below are images of
            // the unit axes minus it, giving the rotation columns at this partial tick.
            var local = contraptionEntity.toGlobalVector(Vec3.ZERO, partialTick);
            var x = contraptionEntity.toGlobalVector(new Vec3(1, 0, 0), partialTick).subtract(local);
            var y = contraptionEntity.toGlobalVector(new Vec3(0, 1, 0), partialTick).subtract(local);
            var z = contraptionEntity.toGlobalVector(new Vec3(0, 0, 1), partialTick).subtract(local);
            // Moves the translation by the anchor's interpolation offset (previous-to-current lerp
            // minus current), so the anchor moves smoothly between ticks.
            var anchor = local.add(contraptionEntity.getPrevAnchorVec().lerp(contraptionEntity.getAnchorVec(), partialTick).subtract(contraptionEntity.getAnchorVec()));
            // Composes the sub-level pose with the contraption's affine frame (column-major: three
            // axis columns, then the anchor as translation), mapping contraption block coordinates
            // to world.
            var local_to_world = new Matrix4d(subLevel.renderPose().bakeIntoMatrix(new Matrix4d())).mul(new Matrix4d(x.x, x.y, x.z, 0, y.x, y.y, y.z, 0, z.x, z.y, z.z, 0, anchor.x, anchor.y, anchor.z, 1));
            for (var blockPosition : blockPositions) {
                var info = contraption.getBlocks().get(blockPosition);
                // Skips cached positions whose block is gone or is no longer a reticle.
                if (info == null || !info.state().is(DrateBex.RETICLE.get())) continue;
                var facing = info.state().getValue(ReticleBlock.FACING);
                // Entity id plus local position names a moving reticle across frames.
                var key = new MovingId(contraptionEntity.getId(), blockPosition);
                movingReachable.add(key);
                var saved = options.get(key);
                // Reparses only when the NBT instance changes (identity, not equality); a null tag
                // loads defaults from an empty compound.
                if (saved == null || saved.tag() != info.nbt()) {
                    saved = new Stored(info.nbt(), LaserSettings.load(info.nbt() == null ? new CompoundTag() : info.nbt().getCompound("laser"), minecraft.level.registryAccess()));
                    options.put(key, saved);
                }
                var laser = saved.settings();
                if (!laser.power) continue;
                var localSource = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
                var source = new Vector3d(blockPosition.getX() + .5, blockPosition.getY() + .5, blockPosition.getZ() + .5).fma(.55, localSource);
                // When ready, muzzle data replaces the block-derived source and direction with a
                // stored local muzzle position and heading.
                var stature = CannonBallistics.load(laser.muzzleData);
                if (stature.ready()) {
                    source.set(stature.x(), stature.y(), stature.z());
                    localSource.set(stature.dx(), stature.dy(), stature.dz());
                }
                var localRight = localRight(localSource);
                var localUp = localUp(localSource);
                var world = local_to_world.transformPosition(source);
                var direction = local_to_world.transformDirection(localSource).normalize();
                var curveOrigin = new Vector3d(world);
                var curveDirection = new Vector3d(direction);
                // In automatic mode with ready data, the arc starts from the stored automatic
                // origin and heading instead of the muzzle.
                var automatic = CannonBallistics.load(laser.automaticData);
                if (laser.automatic && automatic.ready()) {
                    curveOrigin = local_to_world.transformPosition(new Vector3d(automatic.x(), automatic.y(), automatic.z()));
                    curveDirection = local_to_world.transformDirection(new Vector3d(automatic.dx(), automatic.dy(), automatic.dz())).normalize();
                }
                beams.add(new Beam(key, world, direction, laser.color, laser.line, laser, curveOrigin, curveDirection,
                        local_to_world.transformDirection(localRight).normalize(),
                        local_to_world.transformDirection(localUp).normalize()));
            }
        }
        // Drops parsed settings for contraption reticles not seen this frame.
        options.keySet().retainAll(movingReachable);
        var active = new HashSet<Object>();
        for (var beam : beams) active.add(beam.id());
        // Trace and curve state survives only for beams present now, so a beam that reappears
        // starts uninitialised.
        traces.keySet().retainAll(active);
        curves.keySet().retainAll(active);
        if (beams.isEmpty()) return;
        // One timestamp for the whole frame, so every beam times against the same reading.
        var now = System.nanoTime();
        // With up to 8 beams, raycasts run at most every 16,666,667 ns (1/60 s); with more, every
        // 50 ms.
        var sampleInterval = beams.size() <= 8 ? 16_666_667L : 50_000_000L;
        var cameraPosition = event.getCamera().getPosition();
        var camera = new Vector3d(cameraPosition.x, cameraPosition.y, cameraPosition.z);
        var look = new Vector3d(event.getCamera().getLookVector());
        // Camera right and up axes, used for direct and ballistic markers and as a fallback width
        // direction.
        var right = new Vector3d(1, 0, 0).rotate(new Quaterniond(event.getCamera().rotation()));
        var up = new Vector3d(0, 1, 0).rotate(new Quaterniond(event.getCamera().rotation()));
        // Both buffers start at 2 KiB per beam with a 16 KiB floor and are freed when this block
        // exits.
        try (var allocator = new ByteBufferBuilder(Math.max(16_384, beams.size() * 2_048)); var testAllocator = new ByteBufferBuilder(Math.max(16_384, beams.size() * 2_048))) {
            // overlay is drawn without depth testing; test holds the trajectory lines, which are
            // depth-tested.
            var overlay = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            var test = new BufferBuilder(testAllocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            for (var beam : beams) {
                // Mode 0 draws only a marker at simpleDistance along the beam, with no raycast.
                if (beam.settings().mode == 0) {
                    var marker = new Vector3d(beam.origin()).fma(beam.settings().simpleDistance, beam.direction()).sub(camera);
                    // Drawn only when the point is more than 0.05 blocks in front of the camera
                    // along the view direction.
                    if (marker.dot(look) > .05) {
                        // Radius follows distance through AimingMarkerScale, then the per-beam
                        // markerScale.
                        var size = AimingMarkerScale.radius(marker.length(), .09, .004) * beam.settings().markerScale;
                        var inner = size * .12;
                        HudAppearance.color(beam.color(), brightness);
                        marker(overlay, marker, beam.markerRight(), beam.markerUp(), size, "simple", beam.color(), brightness, visibility);
                    }
                    continue;
                }
                // Arc beams are handled by drawCurve; more than 4 beams doubles its sampling
                // interval from 50 ms to 100 ms.
                if (beam.settings().trajectory) {
                    drawCurve(test, overlay, beam, camera, look, right, up, brightness, visibility, now, reachable, beams.size() > 4 ? 100_000_000L : 50_000_000L);
                    continue;
                }
                var trace = traces.computeIfAbsent(beam.id(), value -> new Trace());
                // Raycasts on the first frame and then once per sampleInterval; frames in between
                // reuse the last distance.
                if (!trace.initialized || now - trace.sampled >= sampleInterval) {
                    // The terrain handle may be null; try-with-resources closes it only when
                    // present.
                    try (var voxy = VoxyAimTerrain.open()) {
                        var voxyRange = voxy == null ? 256.0 : voxy.range();
                        // Trace length is the render distance in blocks, at least 256, capped by
                        // the handle's range (256 without a handle); e.g. 12 chunks gives 192,
                        // which is raised to 256.
                        var traceDistance = Math.min(voxyRange, Math.max(256.0, minecraft.options.getEffectiveRenderDistance() * 16.0));
                        var target = new Vector3d(beam.origin()).fma(traceDistance, beam.direction());
                        var context = new ClipContext(vec(beam.origin()), vec(target), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player);
                        if (context instanceof ClipContextExtension extension) extension.sable$setSubLevelIgnoring(reachable::contains);
                        var result = minecraft.level.clip(context);
                        // A miss leaves distance at the full range.
                        trace.distance = voxyRange;
                        if (result.getType() == HitResult.Type.BLOCK) {
                            var impact = result.getLocation();
                            var hit = new Vector3d(impact.x, impact.y, impact.z);
                            // A hit on a sub-level block comes back in that sub-level's local
                            // space and is moved to world space first.
                            if (HighlightStructures.at(minecraft.level, result.getBlockPos()) instanceof ClientSubLevel sublevel) {
                                sublevel.renderPose().bakeIntoMatrix(new Matrix4d()).transformPosition(hit);
                            }
                            // Projected onto the beam direction and clamped to [0, range], so a
                            // hit point slightly off the line still gives a distance along it.
                            trace.distance = Math.clamp(new Vector3d(hit).sub(beam.origin()).dot(beam.direction()), 0, voxyRange);
                        }
                        // With a terrain handle, it is queried up to the current distance, and a
                        // hit there replaces the block result.
                        if (voxy != null) {
                            var fallback = voxy.hit(beam.origin(), new Vector3d(beam.origin()).fma(trace.distance, beam.direction()));
                            if (fallback != null) trace.distance = fallback.distance(beam.origin());
                        }
                        trace.sampled = now;
                    }
                }
                // First frame snaps; later frames ease toward the sampled distance, with the frame
                // delta capped at 0.1 s so a stall does not cause a jump.
                if (!trace.initialized) {
                    trace.displayDistance = trace.distance;
                } else {
                    var delta = Math.clamp((now - trace.drawn) / 1_000_000_000.0, 0, .1);
                    trace.displayDistance += (trace.distance - trace.displayDistance) * AimSmoothing.factor(delta);
                }
                trace.initialized = true;
                trace.drawn = now;
                // Geometry is built relative to the camera.
                var start = new Vector3d(beam.origin()).sub(camera);
                var end = new Vector3d(start).fma(trace.displayDistance, beam.direction());
                // Checked on the end point before it is passed to AimingGeometry.clip.
                var hit = end.dot(look) > .05;
                // When clip returns false, the beam and its marker are both skipped.
                if (!AimingGeometry.clip(start, end, look)) continue;
                // Width runs perpendicular to the beam and to the midpoint's view ray (start+end
                // is twice the midpoint), so the ribbon faces the camera; a degenerate cross
                // product falls back to camera right.
                var perpendicular = new Vector3d(beam.direction()).cross(new Vector3d(start).add(end));
                if (perpendicular.lengthSquared() < 1e-12) perpendicular.set(right);
                else perpendicular.normalize();
                // Half-width grows with camera distance at 0.00065 per block, with a 0.012 floor;
                // e.g. 100 blocks away gives 0.065.
                var startWidth = new Vector3d(perpendicular).mul(Math.max(0.012, start.length() * 0.00065));
                var endWidth = new Vector3d(perpendicular).mul(Math.max(0.012, end.length() * 0.00065));
                var beamColor = HudAppearance.color(beam.color(), brightness);
                if (beam.line()) beamLine(overlay, start, end, startWidth, endWidth, beamColor, brightness, visibility);
                if (!hit || beam.settings().trajectory) continue;
                var distance = end.length();
                var outer = AimingMarkerScale.radius(distance, .08, .0045) * beam.settings().markerScale;
                var inner = outer * .13;
                // Direct markers use the camera axes and so face the viewer, unlike simple
                // markers, which use the reticle axes.
                marker(overlay, end, right, up, outer, "direct", beam.color(), brightness, visibility);
            }
            // Depth-tested trajectory lines are drawn first, then the overlay on top of them.
            renderMesh(event, test.build(), true);
            renderMesh(event, overlay.build(), false);
        }
    }

    /**
     * Uploads one mesh into a temporary VertexBuffer and draws it with blending on, culling off
     * and depth writes off. testDepth selects LEQUAL depth testing with the VoxyTrajectoryDepth
     * shader; otherwise depth testing is off and the HUD shader is used. Shader colour and each
     * touched GL flag are read first and restored in finally, including when drawing throws.
     */
    private static void renderMesh(RenderLevelStageEvent event, MeshData mesh, boolean testDepth) {
        // build() gives null for a builder with no vertices, leaving nothing to draw.
        if (mesh == null) return;
        // Cloned so the restore uses the old values, not a live array.
        var previousColor = RenderSystem.getShaderColor().clone();
        var previousDepthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        var previousDepthClamp = GL11.glIsEnabled(org.lwjgl.opengl.GL32.GL_DEPTH_CLAMP);
        var previousDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        var previousBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        var previousCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        var previousWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try (var buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            buffer.bind();
            buffer.upload(mesh);
            // Vertex colours carry the alpha, so the shader colour is reset to white.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            // Depth clamp stops geometry past the far plane from being clipped away.
            GL11.glEnable(org.lwjgl.opengl.GL32.GL_DEPTH_CLAMP);
            if (testDepth) {
                GL11.glEnable(org.lwjgl.opengl.GL32.GL_DEPTH_CLAMP);
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
            } else {
                RenderSystem.disableDepthTest();
            }
            buffer.drawWithShader(event.getModelViewMatrix(), event.getProjectionMatrix(), testDepth ? VoxyTrajectoryDepth.shader(event.getCamera()) : PartitionRenderer.hudShader());
        } finally {
            VertexBuffer.unbind();
            RenderSystem.setShaderColor(previousColor[0], previousColor[1], previousColor[2], previousColor[3]);
            // Each flag is put back to its earlier state, touching only what this method changed.
            if (!previousDepthClamp) GL11.glDisable(org.lwjgl.opengl.GL32.GL_DEPTH_CLAMP);
            RenderSystem.depthFunc(previousDepthFunction);
            if (previousDepthTest) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            if (!previousBlend) RenderSystem.disableBlend();
            if (previousCull) RenderSystem.enableCull();
            RenderSystem.depthMask(previousWrite);
        }
    }

    /**
     * Point at the given flight time: the ManualTrajectory offset added to a copy of start.
     */
    private static Vector3d trajectoryPoint(Vector3d start, Vector3d direction, double speed, double gravity, double time) {
        var point = ManualTrajectory.point(direction.x, direction.y, direction.z, speed, gravity, time);
        return new Vector3d(start).add(point.x(), point.y(), point.z());
    }

    /**
     * Draws one ballistic arc into test and its impact marker into overlay. Speed, gravity,
     * duration and muzzle offset ease toward their targets with a 0.45 s time constant. Terrain is
     * sampled along the arc once per sampleInterval, and between samples the last impact, re-posed
     * on its sub-level, is reused.
     */
    private static void drawCurve(BufferBuilder test, BufferBuilder overlay, Beam beam, Vector3d camera, Vector3d look, Vector3d right, Vector3d up, int brightness, float visibility, long now, Set<ClientSubLevel> reachable, long sampleInterval) {
        var minecraft = Minecraft.getInstance();
        var curve = curves.computeIfAbsent(beam.id(), value -> new Curve());
        var settings = beam.settings();
        var stature = CannonBallistics.load(settings.automaticData);
        // Automatic mode without ready data draws nothing and resets, so the next valid frame
        // snaps instead of easing.
        if (settings.automatic && !stature.ready()) {
            curve.initialized = false;
            curve.sampled = 0;
            curve.hit = false;
            return;
        }
        var delta = Math.clamp((now - curve.last) / 1_000_000_000.0, 0, 0.1);
        // Exponential easing 1 - e^(-dt/0.45); at 16.7 ms that closes about 3.6% of the gap per
        // frame, and the first frame uses 1 to snap.
        var blend = curve.initialized ? 1 - Math.exp(-delta / 0.45) : 1;
        var targetSpeed = settings.automatic ? stature.speed() : settings.muzzleSpeed;
        var targetGravity = settings.automatic ? stature.gravity() : settings.gravity;
        curve.speed += (targetSpeed - curve.speed) * blend;
        curve.gravity += (targetGravity - curve.gravity) * blend;
        curve.time += (settings.duration - curve.time) * blend;
        curve.offset += (settings.muzzleOffset - curve.offset) * blend;
        curve.initialized = true;
        curve.last = now;
        // The arc starts the eased muzzle offset along the curve direction from curveOrigin.
        var origin = new Vector3d(beam.curveOrigin()).fma(curve.offset, beam.curveDirection());
        var color = HudAppearance.color(beam.color(), brightness);
        if (now - curve.sampled >= sampleInterval) {
            try (var voxy = VoxyAimTerrain.open()) {
                curve.sampled = now;
                var previous = new Vector3d(origin);
                var found = false;
                // One sample per 0.1 s of flight, capped at 200; e.g. a 3.25 s flight gives 33
                // samples of about 0.098 s each, and a zero duration gives none and no hit.
                var samples = Math.min(200, (int) Math.ceil(curve.time / .1));
                for (var i = 1; i <= samples; i++) {
                    var time = curve.time * i / samples;
                    var point = trajectoryPoint(origin, beam.curveDirection(), curve.speed, curve.gravity, time);
                    // A sample point in an unloaded chunk cannot use the level raycast, so the
                    // terrain handle is tried instead; without a hit the walk continues from this
                    // point.
                    if (!minecraft.level.hasChunkAt(net.minecraft.core.BlockPos.containing(vec(point)))) {
                        var fallback = voxy == null ? null : voxy.hit(previous, point);
                        if (fallback != null) {
                            curve.impact = fallback;
                            curve.impactShip = null;
                            // Terrain-handle hits are in world space, so no sub-level is recorded.
                            curve.impactBlock = net.minecraft.core.BlockPos.containing(vec(fallback));
                            curve.impactFace = null;
                            var segmentLength = previous.distance(point);
                            // Fraction of the segment before the hit, clamped to [0,1] and guarded
                            // against zero length.
                            var alongSegment = Math.clamp(fallback.distance(previous) / Math.max(1e-9, segmentLength), 0, 1);
                            // e.g. 33 samples, time 3.3, i 10 and fraction 0.5 give 3.3 × 9.5 / 33
                            // = 0.95 s.
                            curve.hitTime = curve.time * (i - 1 + alongSegment) / samples;
                            found = true;
                            break;
                        }
                        previous = point;
                        continue;
                    }
                    var context = new ClipContext(vec(previous), vec(point), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, minecraft.player);
                    if (context instanceof ClipContextExtension extension) extension.sable$setSubLevelIgnoring(reachable::contains);
                    var result = minecraft.level.clip(context);
                    if (result.getType() == HitResult.Type.BLOCK) {
                        var impact = result.getLocation();
                        var local = new Vector3d(impact.x, impact.y, impact.z);
                        var subLevel = HighlightStructures.at(minecraft.level, result.getBlockPos()) instanceof ClientSubLevel impactLevel ? impactLevel : null;
                        curve.impact = local;
                        curve.impactShip = subLevel;
                        curve.impactBlock = result.getBlockPos();
                        curve.impactFace = result.getDirection();
                        // The hit is in the sub-level's local space; it is converted to world
                        // space to measure it along the world-space segment.
                        var global = subLevel == null ? local : new Vector3d(local).mulPosition(subLevel.renderPose().bakeIntoMatrix(new Matrix4d()));
                        var segmentLength = previous.distance(point);
                        var alongSegment = Math.clamp(global.sub(previous, new Vector3d()).length() / Math.max(1e-9, segmentLength), 0, 1);
                        curve.hitTime = curve.time * (i - 1 + alongSegment) / samples;
                        found = true;
                        break;
                    }
                    previous = point;
                }
                // A sample with no hit clears the flag; older impact fields stay but are not used
                // while it is false.
                curve.hit = found;
            }
        }
        // The drawn arc stops at the hit time, or runs the whole duration when nothing was hit.
        var visibleTime = curve.hit ? Math.min(curve.hitTime, curve.time) : curve.time;
        Vector3d marker = null;
        if (curve.hit) {
            var currentImpact = new Vector3d(curve.impact);
            // Impacts on a sub-level are re-posed each frame, so the marker follows the ship
            // between samples.
            if (curve.impactShip != null) curve.impactShip.renderPose().bakeIntoMatrix(new Matrix4d()).transformPosition(currentImpact);
            // The marker eases toward the impact with the same smoothing as straight beams; the
            // first hit snaps.
            if (curve.displayImpact == null) curve.displayImpact = new Vector3d(currentImpact);
            else curve.displayImpact.lerp(currentImpact, AimSmoothing.factor(delta));
            marker = new Vector3d(curve.displayImpact).sub(camera);
        }
        // The arc is drawn as 128 segments over visibleTime, whatever the sample count.
        var segments = 128;
        var previous = new Vector3d(origin).sub(camera);
        if (settings.trajectoryLine) for (var i = 1; i <= segments; i++) {
            var point = trajectoryPoint(origin, beam.curveDirection(), curve.speed, curve.gravity, visibleTime * i / segments).sub(camera);
            // The last segment ends exactly at the smoothed impact, so the line and the marker
            // meet.
            if (i == segments && marker != null) point.set(marker);
            var start = new Vector3d(previous);
            var end = new Vector3d(point);
            if (AimingGeometry.clip(start, end, look)) {
                // Width runs perpendicular to the segment and its midpoint view ray; half-width is
                // 0.00055 per block of distance, with a 0.012 floor.
                var line = new Vector3d(end).sub(start).cross(new Vector3d(start).add(end));
                if (line.lengthSquared() < 1e-12) line.set(right);
                else line.normalize();
                beamLine(test, start, end, new Vector3d(line).mul(Math.max(0.012, start.length() * 0.00055)), new Vector3d(line).mul(Math.max(0.012, end.length() * 0.00055)), color, brightness, visibility);
            }
            previous = point;
        }
        // The marker needs a hit and a smoothed impact more than 0.05 blocks in front of the
        // camera.
        if (marker == null || !(marker.dot(look) > .05)) return;
        var outer = AimingMarkerScale.radius(marker.length(), .09, .004) * settings.markerScale;
        var inner = outer * .12;
        marker(overlay, marker, right, up, outer, "ballistic", beam.color(), brightness, visibility);
    }

    private static Vec3 vec(Vector3d value) { return new Vec3(value.x, value.y, value.z); }

    /**
     * Draws the strokes HudPacks.aiming() gives for a phase. Each stroke runs from (x,y) to (u,v)
     * in units of size along right and up, and is widened by width × size / 2 on each side within
     * the right-up plane.
     */
    private static void marker(BufferBuilder target, Vector3d center, Vector3d right, Vector3d up, double size, String phase, int defaultColor, int brightness, float alpha) {
        for (var stroke : HudPacks.aiming().marker(phase)) {
            var start = new Vector3d(center).fma(stroke.x() * size, right).fma(stroke.y() * size, up);
            var end = new Vector3d(center).fma(stroke.u() * size, right).fma(stroke.v() * size, up);
            var along = end.sub(start, new Vector3d());
            // A zero-length stroke has no direction to widen across, so it is skipped.
            if (along.lengthSquared() < 1e-12) continue;
            // Normal of the marker plane; crossing the stroke with it keeps the width inside the
            // plane.
            var normal = new Vector3d(right).cross(up);
            var width = along.cross(normal).normalize().mul(size * stroke.width() * .5);
            // 0x01000000 marks a stroke that takes the beam's own color
            var color = HudAppearance.color(stroke.color() == 0x01_00_00_00 ? defaultColor : stroke.color(), brightness);
            // Stroke opacity multiplies the overall alpha.
            quad(target, start.sub(width, new Vector3d()), end.sub(width, new Vector3d()), end.add(width, new Vector3d()), start.add(width, new Vector3d()), color, alpha * (float) stroke.opacity());
        }
    }

    /**
     * Draws a beam as two overlapping tapered quads: an outer band at lineWidth times the given
     * half-widths with lineOpacity, and a core at a quarter of that width with coreColor and
     * coreOpacity. The core's sentinel colour uses defaultColor, which callers pass already
     * brightness-adjusted.
     */
    private static void beamLine(BufferBuilder target, Vector3d start, Vector3d end, Vector3d startWidth, Vector3d endWidth, int defaultColor, int brightness, float alpha) {
        var assets = HudPacks.aiming();
        var width0 = new Vector3d(startWidth).mul(assets.lineWidth);
        var width1 = new Vector3d(endWidth).mul(assets.lineWidth);
        quad(target, start.sub(width0, new Vector3d()), end.sub(width1, new Vector3d()),
                end.add(width1, new Vector3d()), start.add(width0, new Vector3d()), defaultColor, alpha * (float) assets.lineOpacity);
        width0.mul(.25);
        width1.mul(.25);
        quad(target, start.sub(width0, new Vector3d()), end.sub(width1, new Vector3d()),
                end.add(width1, new Vector3d()), start.add(width0, new Vector3d()),
                assets.coreColor == 0x01_00_00_00 ? defaultColor : HudAppearance.color(assets.coreColor, brightness), alpha * (float) assets.coreOpacity);
    }

    /**
     * Unit vector perpendicular to direction: up × direction, or -Z × direction when |y| > 0.9 so
     * the product does not vanish; e.g. +X gives (0,1,0) × (1,0,0) = (0,0,-1).
     */
    private static Vector3d localRight(Vector3d direction) {
        return new Vector3d(Math.abs(direction.y) > .9 ? new Vector3d(0, 0, -1) : new Vector3d(0, 1, 0)).cross(direction).normalize();
    }

    /**
     * direction × localRight completes an orthonormal frame; for +X this is (1,0,0) × (0,0,-1) =
     * (0,1,0).
     */
    private static Vector3d localUp(Vector3d direction) {
        return new Vector3d(direction).cross(localRight(direction)).normalize();
    }

    /**
     * Record equality on entity id and local position makes it a stable map key across frames.
     */
    private record MovingId(int entity, BlockPos position) {}

    /**
     * Rectangle centred on center with half-extents xHalf and yHalf, with corners passed in the
     * order quad emits them.
     */
    private static void line(BufferBuilder target, Vector3d center, Vector3d xHalf, Vector3d yHalf, int color, float alpha) {
        quad(target, new Vector3d(center).sub(xHalf).sub(yHalf), new Vector3d(center).add(xHalf).sub(yHalf),
                new Vector3d(center).add(xHalf).add(yHalf), new Vector3d(center).sub(xHalf).add(yHalf), color, alpha);
    }

    /**
     * Emits four POSITION_COLOR vertices in order; color is read as 0xRRGGBB with the higher bits
     * ignored, and alpha in 0..1 is rounded to 0..255.
     */
    private static void quad(BufferBuilder target, Vector3d a, Vector3d b, Vector3d c, Vector3d d, int color, float alpha) {
        for (var point : new Vector3d[]{a, b, c, d}) {
                target.addVertex((float) point.x, (float) point.y, (float) point.z).setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, Math.round(alpha * 255));
        }
    }
}
