/*
 * Draws a client-side flight head-up display as camera-facing line quads and filled patches laid
 * out on a sphere around the selected hull's bounds box, and keeps the motion telemetry that
 * drives it. tick() runs once per client tick: it snapshots the previous motion values, samples
 * the box centre to get a smoothed velocity and several phase accumulators, and handles the two
 * key bindings. draw() interpolates between that snapshot and the current values with the partial
 * tick, fills one POSITION_COLOR quad mesh, and submits it between saved and restored render
 * state. The drawing helpers share mutable static state (tint, stroke, hudGroup, geometryRotation,
 * geometryOrigin, geometryFlat, geometryOpacity), so each caller must set that state before it
 * emits a segment or fill. Shapes are given as yaw/pitch degrees on the sphere, or as flat offsets
 * while geometryFlat is set.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratebex.CabinSettings;
import dev.dratebex.region.GazeFollow;
import dev.dratebex.region.HudAimPack;
import dev.dratebex.region.HudBrass;
import dev.dratebex.region.HudDesign;
import dev.dratebex.region.HudFade;
import dev.dratebex.region.HudFrontGap;
import dev.dratebex.region.HudLight;
import dev.dratebex.region.HudMotion;
import dev.dratebex.region.HudPack;
import dev.dratebex.region.HudTactical;
import dev.dratebex.region.HudXi;
import dev.dratebex.region.HudXiBand;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Per-viewer flight head-up projection. Enabled by default; J toggles it locally, K calibrates the nose direction. */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class FlightHud {
    /**
     * Both mappings are registered by Keys.register on the mod bus and drained in tick().
     */
    private static final KeyMapping TOGGLE = new KeyMapping("key.omni_display.hud", 74, "key.categories.omni_display");
    private static final KeyMapping ALIGN = new KeyMapping("key.omni_display.align", 75, "key.categories.omni_display");
    /**
     * Purely local flag with no sync; draw() reads it and aimingEnabled() exposes it.
     */
    private static boolean enabled = true;
    /**
     * Overwritten at the start of each draw and read by segment and angularFill, so it must be set
     * before any geometry is built.
     */
    private static int brightness = 150;
    /**
     * forward is the nose in sublevel-local space. It resets to -Z when the owner changes and is
     * recomputed from the cabin heading whenever settings exist. velocity is the smoothed world
     * velocity in blocks per second.
     */
    private static final Vector3d forward = new Vector3d(0, 0, -1), velocity = new Vector3d();
    /**
     * stroke and tint are the width multiplier and RGB for the next emitted shape. worldHeading is
     * recomputed in each draw from the interpolated nose.
     */
    private static double speed, stroke = 1, worldHeading;
    private static int tint = 0x78ffff;
    /**
     * Game time of the last centre sample. The starting value is never used for a rate, because
     * lastCenter is still null on the first sample.
     */
    private static long lastTime = Long.MIN_VALUE;
    /**
     * Identity of the owning sublevel at the previous tick, used only to detect a change.
     */
    private static ClientSubLevel last;
    private static Vector3d lastCenter;
    /**
     * Selection and box centre that the current telemetry run belongs to; a change to either
     * restarts the motion state.
     */
    private static Object telemetrySelection;
    private static Vector3d telemetryCenter;
    /**
     * frontGapNose holds the normalised nose tested by inFrontGap during the current draw.
     */
    private static final Vector3d previousVelocity = new Vector3d(), frontGapNose = new Vector3d();
    /**
     * When geometryFlat is set, point() maps yaw/pitch linearly onto a plane instead of the
     * sphere.
     */
    private static boolean frontGapActive, geometryFlat;
    private static double previousFlow, flowPhase;
    private static double previousXiPhase, previousTravel, previousGlow, xiPhase, xiTravel, xiGlowTravel, xiIdlePhase;
    /**
     * geometryOrigin is added after rotation in point(). cameraOffset is the camera-to-HUD-centre
     * vector that segment() uses to orient line width.
     */
    private static final Vector3d geometryOrigin = new Vector3d(), cameraOffset = new Vector3d();
    /**
     * Null means points stay unrotated, which is world-aligned relative to the HUD centre.
     */
    private static Quaterniond geometryRotation;
    // Keeps the previous tick's motion state so frames can interpolate towards the current one.
    private static void snapshotMotion() {
        // Runs before this tick's updates, so draw() lerps from last tick's values to this tick's
        // values.
        previousVelocity.set(velocity);
        previousFlow = flowPhase;
        previousXiPhase = xiPhase;
        previousTravel = xiTravel;
        previousGlow = xiGlowTravel;
    }

    // Interpolates a periodic value along the shortest wrap of its period.
    private static double cyclic(double from, double to, double fraction, double period) {
        // Removes whole periods so the step takes the short way round. With from 350, to 10 and
        // period 360: delta is -340, floor(-0.444) is -1, so the step is +20 and fraction 0.5
        // gives 360. Results are not wrapped back into [0, period).
        double delta = to - from;
        return from + (delta - Math.floor(delta / period + .5) * period) * fraction;
    }
    /**
     * Cache key for bounds in draw(): the selection object and the settings revision the box was
     * last read for.
     */
    private static Object boundsSelection;
    private static long boundsRevision;
    private static AABB bounds;
    /**
     * Name of the pack style group applied by segment(). Null disables styling.
     */
    private static String hudGroup;

    /** Tick-updates motion and local key bindings. Motion uses whole elapsed game ticks. */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        // The snapshot comes first so that both the reset paths and the normal path interpolate
        // from the previous tick.
        snapshotMotion();
        Minecraft minecraft = Minecraft.getInstance();
        HudPacks.initialize(minecraft.gameDirectory.toPath());
        ClientSubLevel loaded = DisplayRenderer.owner();
        // A different owner invalidates the calibrated nose and the cached bounds.
        if (loaded != last) {
            last = loaded;
            forward.set(0, 0, -1);
            boundsSelection = null;
            bounds = null;
        }
        CabinSettings settings = DisplayRenderer.settings();
        if (settings != null) {
            // Heading in degrees becomes a local horizontal direction: 0 gives (0,0,-1) and 90
            // gives (1,0,0).
            double radians = Math.toRadians(settings.heading);
            forward.set(Math.sin(radians), 0, -Math.cos(radians));
        }
        if (loaded != null && minecraft.level != null) {
            AABB box = DisplayRenderer.hudBounds();
            if (box != null) {
                Vec3 centre = box.getCenter();
                // The box centre is carried through hudPose at partial 1, so the tick samples the
                // full-tick pose.
                Vector3d aircraft = DisplayRenderer.hudPose(1, true).transformPosition(new Vector3d(centre.x, centre.y, centre.z));
                long now = minecraft.level.getGameTime();
                // Telemetry restarts when the selection changes or the local box centre moves by
                // more than 1e-4 blocks (the square root of 1e-8).
                if (telemetrySelection != DisplayRenderer.selection()
                        || telemetryCenter == null
                        || telemetryCenter.distanceSquared(new Vector3d(centre.x, centre.y, centre.z)) > 1.0e-8) {
                    lastCenter = null;
                    telemetrySelection = DisplayRenderer.selection();
                    speed = 0;
                    velocity.zero();
                    flowPhase = 0;
                    xiPhase = 0;
                    xiTravel = 0;
                    xiGlowTravel = 0;
                    telemetryCenter = new Vector3d(centre.x, centre.y, centre.z);
                    // Snapshotting after the reset keeps draw() from interpolating out of values
                    // from the old selection.
                    snapshotMotion();
                }
                // A rate is computed only with a prior sample, when time has advanced, and when
                // the gap is at most 20 ticks.
                if (lastCenter != null && now > lastTime && now - lastTime <= 20) {
                    // Gap in seconds; one tick gives 0.05.
                    double elapsed = (now - lastTime) / 20d;
                    Vector3d raw = new Vector3d(aircraft).sub(lastCenter).div(elapsed);
                    // Non-finite rates and rates of 2000 blocks per second or more zero the motion
                    // instead of feeding the filter.
                    if (Double.isFinite(raw.lengthSquared()) && raw.length() < 2000) {
                        // Exponential smoothing with a 0.18 s time constant. For one tick the
                        // blend factor is 1 - exp(-0.05/0.18), about 0.243.
                        velocity.lerp(raw, 1 - Math.exp(-elapsed / 0.18));
                        speed = velocity.length();
                        // Nose rotated by the logical pose; dotting velocity with it gives signed
                        // forward speed for the phase and travel integrators.
                        Vector3d groundForward = new Quaterniond(loaded.logicalPose().orientation()).normalize().transform(new Vector3d(forward));
                        flowPhase = HudTactical.phase(flowPhase, velocity.dot(groundForward), elapsed);
                        xiPhase = HudXi.phase(xiPhase, velocity.dot(groundForward), elapsed);
                        xiTravel = HudXi.travel(xiTravel, velocity.dot(groundForward), elapsed);
                        // Below 0.25 blocks per second of forward speed the glow advances at a
                        // fixed 36 per second; otherwise HudXi sets the rate.
                        xiGlowTravel += (Math.abs(velocity.dot(groundForward)) < .25
                                ? 36
                                : HudXi.movingGlowRate(velocity.dot(groundForward))) * elapsed;
                    } else {
                        velocity.zero();
                        speed = 0;
                    }
                } else if (now < lastTime || now - lastTime > 20) {
                    velocity.zero();
                    speed = 0;
                }
                HudAppearance.tick(minecraft.level, aircraft);
                // Stored as the world-space sample, so the next rate measures world motion of the
                // pose-transformed centre.
                lastCenter = new Vector3d(aircraft);
                lastTime = now;
            }
        } else {
            // With no owner or no level, appearance and telemetry are cleared. Phases keep their
            // values but are re-snapshotted.
            HudAppearance.clear();
            lastCenter = null;
            telemetrySelection = null;
            telemetryCenter = null;
            speed = 0;
            velocity.zero();
            snapshotMotion();
        }
        HudXiState.tick();
        // Every queued click is consumed, even those ignored while a screen is open, so clicks
        // don't fire later.
        while (TOGGLE.consumeClick()) {
            if (minecraft.screen != null) continue;
            enabled = !enabled;
            notice(enabled ? "飞行 HUD 已开启" : "飞行 HUD 已关闭");
        }
        while (ALIGN.consumeClick()) {
            if (minecraft.screen != null || loaded == null) continue;
            Vector3f look = minecraft.gameRenderer.getMainCamera().getLookVector();
            // The camera look vector is moved into sublevel-local space with the inverse render
            // orientation, then flattened to the horizontal plane.
            Vector3d local = loaded.renderPose().orientation().conjugate(new Quaterniond()).transform(new Vector3d(look));
            local.y = 0;
            // A horizontal part shorter than 0.1 means the player is looking nearly straight up or
            // down, which gives no usable nose.
            if (local.lengthSquared() < .01) { notice("请沿座舱前方平视后再校准。"); continue; }
            if (settings != null && settings.animating(minecraft.level.getGameTime())) { notice("请等待开关机动画结束后再校准。"); continue; }
            forward.set(local.normalize());
            // Inverse of the heading formula above: (1,0,0) gives 90 and (0,0,-1) gives 0, rounded
            // to whole degrees before being sent.
            DisplayRenderer.align((int) Math.round(Math.toDegrees(Math.atan2(forward.x, -forward.z))));
            notice("已提交共享机头方向校准。");
        }
    }

    /**
     * Shows the message in the action bar (overlay flag true) when a player exists.
     */
    private static void notice(String message) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(Component.literal(message), true);
    }

    /** Draws the HUD after the level, using the partial-tick pose and interpolated motion. */
    @SubscribeEvent(priority = EventPriority.LOW) public static void draw(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage draws, so the HUD is laid over the finished world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (!enabled || minecraft.screen != null || !PartitionRenderer.hudVisible()) return;
        ClientSubLevel sublevel = DisplayRenderer.owner();
        if (sublevel == null) return;
        CabinSettings settings = DisplayRenderer.settings();
        if (settings == null || !settings.hudEnabled) return;
        // Zero brightness skips all work. Brightness is also read later by every helper.
        brightness = HudAppearance.brightness(settings.hudBrightness);
        if (brightness == 0) return;
        // Clamping keeps the lerps below from extrapolating.
        double partial = Math.clamp(event.getPartialTick().getGameTimeDeltaPartialTick(false), 0, 1);
        Vector3d interpolatedVelocity = new Vector3d(previousVelocity).lerp(velocity, partial);
        double smoothSpeed = interpolatedVelocity.length();
        // The tactical flow phase wraps every 36 units and the XI phase every 360, so each is
        // interpolated cyclically.
        double smoothPhase = cyclic(previousFlow, flowPhase, partial, 36);
        double smoothXiPhase = cyclic(previousXiPhase, xiPhase, partial, 360);
        // Travel and glow accumulate without wrapping, so plain linear interpolation is used.
        double smoothTravel = previousTravel + (xiTravel - previousTravel) * partial;
        double smoothGlow = previousGlow + (xiGlowTravel - previousGlow) * partial;
        // Time in ticks; the callees below mostly receive it divided by 20, as seconds.
        double occupancyTime = minecraft.level.getGameTime() + partial;
        if (HudAppearance.opacity() <= 0) return;
        float opacity = (float) HudFade.amount(settings.waveBase, settings.waveTimes, settings.waveTargets, occupancyTime);
        if (opacity <= .001F) return;
        // The bounds box is re-read only when the selection or settings revision changes. Helmet
        // view refreshes it every frame.
        if (boundsSelection != DisplayRenderer.selection() || boundsRevision != settings.revision) {
            boundsSelection = DisplayRenderer.selection();
            boundsRevision = settings.revision;
            bounds = DisplayRenderer.hudBounds();
        }
        if (HelmetView.active()) bounds = DisplayRenderer.hudBounds();
        if (bounds == null) return;
        Vec3 centre = bounds.getCenter();
        // HUD centre at the partial-tick pose, made camera-relative by the next steps.
        Vector3d body = DisplayRenderer.hudPose(event.getPartialTick().getGameTimeDeltaPartialTick(false), false).transformPosition(new Vector3d(centre.x, centre.y, centre.z));
        // World Y before the camera is subtracted; passed to the front builders.
        double mechanicalY = body.y;
        Vec3 camera = event.getCamera().getPosition();
        body.sub(camera.x, camera.y, camera.z);
        // Radius is half the smallest box extent plus 0.45, scaled by hudScale percent. A 3×2×4
        // box at 100 gives 1.45; at 150 it gives 2.175.
        double radius = 0.5 * Math.min(bounds.getXsize(), Math.min(bounds.getYsize(), bounds.getZsize())) + 0.45;
        radius *= settings.hudScale / 100.0;
        cameraOffset.set(body);
        // Vertices are built relative to the HUD centre, so the model-view is translated to it.
        Matrix4f modelView = new Matrix4f(event.getModelViewMatrix()).translate((float) body.x, (float) body.y, (float) body.z);
        // The buffer is released when the block exits, including the early return on an empty
        // mesh.
        try (ByteBufferBuilder buffer = new ByteBufferBuilder(65536)) {
            BufferBuilder builder = new BufferBuilder(buffer, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            HudPack pack = HudPacks.current();
            // Non-builtin packs get an active mask of zero. Bit 4 gates the horizon block, bit 2
            // the pitch ladder and 0x20 the XI tape and textured passes.
            int active = pack.builtin ? settings.hudMask & pack.mask : 0;
            Vector3d nose = new Quaterniond(sublevel.renderPose().orientation()).normalize().transform(new Vector3d(forward));
            xiIdlePhase = HudXi.glowPhase(occupancyTime / 20, 0);
            // Same atan2(x, -z) convention as the calibration heading, here using the render pose.
            worldHeading = Math.toDegrees(Math.atan2(nose.x, -nose.z));
            frontGapNose.set(nose).normalize();
            // The front gap only culls tactical horizon fills, and only when something is active.
            frontGapActive = pack.tactical && active != 0;
            // Resets the shared drawing state so nothing carries over from the previous frame.
            geometryFlat = false;
            geometryOrigin.zero();
            geometryRotation = null;
            stroke = .7;
            tint = 0x20dfbd;
            hudGroup = "horizon";
            if ((active & 4) != 0 && !pack.brass) {
                if (pack.xi) {
                    for (HudDesign.Line line : HudXi.horizon(pack.completeXi)) {
                        tint = line.color();
                        stroke = line.weight();
                        // Horizon lines are offsets from the world heading, so they turn with the
                        // nose.
                        segment(builder, radius, worldHeading + line.x(), line.y(),
                                worldHeading + line.u(), line.v(), line.alpha());
                    }
                    drawXiGlow(builder, radius, HudXi.speedGlow(smoothGlow,
                            interpolatedVelocity.dot(nose)), worldHeading, "horizon");
                    if (pack.completeXi) {
                        hudGroup = "heading";
                        for (HudDesign.Line line : HudXi.headingRings()) {
                            tint = line.color();
                            stroke = line.weight();
                            segment(builder, radius, line.x(), line.y(), line.u(), line.v(), line.alpha());
                        }
                        hudGroup = "horizon";
                    }
                    // The side discs take the normalised render orientation so they sit at the
                    // cabin's left and right.
                    drawXiSides(builder, radius, new Quaterniond(sublevel.renderPose().orientation()).normalize(),
                            settings.heading, smoothTravel);
                } else if (pack.tactical) {
                    tint = 0xe28a36;
                    for (HudTactical.Ribbon ribbon : HudTactical.horizon(smoothPhase)) {
                        // Ribbons centred within 12° of ±90° from the nose are skipped. Those are
                        // the bearings where drawSideDiscs places its discs.
                        if (Math.abs(Math.abs((ribbon.h0() + ribbon.h1()) * .5) - 90) < 12) continue;
                        // Each ribbon runs from h0 to h1 and is 0.32° thick in pitch.
                        angularFill(builder, radius,
                                worldHeading + ribbon.h0(), ribbon.p0() - .16, worldHeading + ribbon.h1(), ribbon.p1() - .16,
                                worldHeading + ribbon.h1(), ribbon.p1() + .16, worldHeading + ribbon.h0(), ribbon.p0() + .16,
                                120, "horizon");
                    }
                    for (HudTactical.Valley valley : HudTactical.valleys(smoothPhase)) {
                        if (Math.abs(Math.abs(valley.heading()) - 90) < 12) continue;
                        double heading = worldHeading + valley.heading();
                        tint = 0x8495ad;
                        // Bar 0.24° wide spanning pitch -1.30 to -2.00. The optional arrow repeats
                        // its tip vertex, so the quad renders as a triangle.
                        angularFill(builder, radius, heading - .12, -1.30, heading + .12, -1.30,
                                heading + .12, -2.00, heading - .12, -2.00, 190, "horizon");
                        if (valley.arrow()) {
                            angularFill(builder, radius, heading - .50, -2.35, heading + .50, -2.35,
                                    heading, -3.20, heading, -3.20, 200, "horizon");
                        }
                    }
                    drawSideDiscs(builder, radius);
                } else {
                    // Plain dashed horizon ring.
                    for (int yaw = 0; yaw < 360; yaw += 4)
                        segment(builder, radius, yaw, 0, yaw + 2.8, 0, 155);
                }
            }
            hudGroup = "pitch";
            if (!pack.brass && (active & 2) != 0) {
                // Twelve rungs (-60 to 60 by 10, skipping 0) at four yaws. Each side has a bar
                // from 4° to 9° off the yaw and a 1° tick pointing toward the horizon.
                for (int pitch = -60; pitch <= 60; pitch += 10) {
                    if (pitch == 0) continue;
                    for (int yaw = 0; yaw < 360; yaw += 90) {
                        for (int side : new int[]{ -1, 1 }) {
                            segment(builder, radius, yaw + side * 4, pitch, yaw + side * 9, pitch, 115);
                            segment(builder, radius, yaw + side * 9, pitch, yaw + side * 9, pitch + (pitch > 0 ? -1 : 1), 115);
                        }
                        label(builder, radius, Integer.toString(pitch), yaw, pitch + 1, 135);
                    }
                }
            }
            Quaterniond rotation = new Quaterniond(sublevel.renderPose().orientation()).normalize();
            // Rotation that carries -Z onto the velocity direction, present only at 0.5 blocks per
            // second or more. When it is null, motion-layer fills and @motion lines are skipped.
            Quaterniond route = smoothSpeed >= .5 ? new Quaterniond()
                    .rotateTo(new Vector3d(0, 0, -1), new Vector3d(interpolatedVelocity).normalize()) : null;
            geometryRotation = rotation;
            Vector3d localForward = geometryRotation.transform(new Vector3d(forward));
            // Computed the same way as worldHeading, from the render orientation. Passed to the
            // front builders as the heading value.
            double truthHeading = Math.toDegrees(Math.atan2(localForward.x, -localForward.z));
            // Mask 0 disables the configurable overlay.
            if (settings.hudMask != 0) for (HudPack.Fill fill : pack.fills) {
                if (fill.layer().equals("motion") && route == null) continue;
                geometryRotation = fill.layer().equals("world") ? null : fill.layer().equals("motion") ? route : rotation;
                double base = fill.layer().equals("vehicle") ? settings.heading : 0;
                double scale = pack.tactical && fill.layer().equals("vehicle") ? .8 : 1.0;
                int color = HudAppearance.color(fill.color(), brightness);
                int alpha = HudLight.alpha(fill.alpha(), brightness);
                tint = color;
                Vector3d pa = point(radius, base + fill.a().x() * scale, fill.a().y() * scale);
                Vector3d pb = point(radius, base + fill.b().x() * scale, fill.b().y() * scale);
                Vector3d pc = point(radius, base + fill.c().x() * scale, fill.c().y() * scale);
                vertex(builder, pa, alpha); vertex(builder, pb, alpha);
                // The third corner is emitted twice to fill the four-vertex QUADS slot.
                vertex(builder, pc, alpha); vertex(builder, pc, alpha);
            }
            if (pack.xi && active != 0) {
                geometryRotation = rotation;
                drawXiGlow(builder, radius, HudXi.cells(occupancyTime / 20, smoothSpeed), settings.heading, "status");
            }
            if (pack.xi && pack.completeXi && (active & 0x20) != 0) {
                geometryRotation = rotation;
                hudGroup = "pitchTape";
                // Nose pitch in degrees from the normalised y component, clamped against rounding
                // just past ±1.
                double pitch = Math.toDegrees(Math.asin(Math.clamp(nose.y / nose.length(), -1, 1)));
                for (HudDesign.Line line : HudXiBand.pitchScale(pitch)) {
                    tint = line.color();
                    stroke = line.weight();
                    segment(builder, radius, settings.heading + line.x(), line.y(),
                            settings.heading + line.u(), line.v(), line.alpha());
                }
            }
            hudGroup = null;
            // Front lines come from the first matching pack kind: brass, textured XI (none), XI,
            // tactical, then the default design. A zero settings mask yields none.
            for (HudDesign.Line line : settings.hudMask == 0 ? List.<HudDesign.Line>of()
                    : pack.front(pack.brass ? HudBrass.front(occupancyTime / 20, smoothSpeed,
                    mechanicalY, truthHeading, active,
                    Math.toDegrees(Math.asin(Math.clamp(nose.y / nose.length(), -1, 1))))
                    : pack.xi && pack.textured ? List.<HudDesign.Line>of()
                    : pack.xi ? HudXi.front(smoothSpeed, mechanicalY, truthHeading, active,
                    RadarOverlay.linked(), RadarOverlay.locked())
                    : pack.tactical ? HudTactical.front(
                    occupancyTime, smoothSpeed, mechanicalY, truthHeading, active,
                    RadarOverlay.linked(), settings.mouseLock, RadarOverlay.locked())
                    : HudDesign.front(occupancyTime, smoothSpeed, mechanicalY, truthHeading, active,
                    RadarOverlay.linked(), settings.mouseLock, RadarOverlay.locked()))) {
                // Group prefixes pick the frame as fills do. @world and @motion lines take no
                // heading offset, while unprefixed and @vehicle lines do.
                if (line.group().equals("@motion") && route == null) continue;
                geometryRotation = line.group().equals("@world") ? null
                        : line.group().equals("@motion") ? route : rotation;
                // Unprefixed and @vehicle lines are offset by the cabin heading.
                double base = line.group().startsWith("@") && !line.group().equals("@vehicle")
                        ? 0 : settings.heading;
                double weaponScale = pack.tactical && line.group().equals("@vehicle") ? .8 : 1;
                tint = line.color();
                stroke = line.weight();
                segment(builder, radius, base + line.x() * weaponScale, line.y() * weaponScale,
                        base + line.u() * weaponScale, line.v() * weaponScale, line.alpha());
            }
            if (active != 0 && !pack.brass) {
                geometryRotation = rotation;
                hudGroup = "flow";
                // XI and tactical packs draw roof lines here and other packs draw motion flow.
                // hudGroup is set per line so each set picks up its own style.
                for (HudDesign.Line line : pack.xi ? HudXi.roof() : pack.tactical ? HudTactical.roof()
                        : HudMotion.flow(occupancyTime / 20, smoothSpeed)) {
                    hudGroup = !pack.xi && !pack.tactical ? "flow" : "roof";
                    tint = line.color();
                    stroke = line.weight();
                    segment(builder, radius, settings.heading + line.x(), line.y(), settings.heading + line.u(), line.v(), line.alpha());
                }
                if (pack.xi) for (HudXi.Patch roof : HudXi.roofBands()) {
                    tint = roof.color();
                    hudGroup = "roof";
                    angularFill(builder, radius, settings.heading + roof.x0(), roof.y0(),
                            settings.heading + roof.x1(), roof.y1(), settings.heading + roof.x2(),
                            roof.y2(), settings.heading + roof.x3(), roof.y3(), roof.alpha(), "roof");
                }
                // XI flow lines use the forward component of the interpolated velocity.
                if (pack.xi) for (HudDesign.Line line : HudXi.flow(smoothXiPhase, interpolatedVelocity.dot(localForward))) {
                    hudGroup = "flow";
                    tint = line.color();
                    stroke = line.weight();
                    segment(builder, radius, settings.heading + line.x(), line.y(), settings.heading + line.u(), line.v(), line.alpha());
                }
            }
            // Drawn in the velocity frame, so yaw/pitch near zero lands on the direction of
            // travel.
            if (active != 0 && route != null) { geometryRotation = route; hudGroup = "velocity";
                tint = pack.brass ? 0x65ad89 : 0x20dfbd;
                stroke = pack.brass ? 1.5 : 1.1;
                if (pack.xi) for (HudDesign.Line line : HudXi.velocity()) {
                    tint = line.color(); stroke = line.weight();
                    segment(builder, radius, line.x(), line.y(), line.u(), line.v(), line.alpha());
                } else {
                    // A 16-step circle of radius 0.8° (each step π/8), then left and right wings
                    // and a top tail.
                    for (int step = 0; step < 16; step++) {
                        double a = step * Math.PI / 8;
                        double b = (step + 1) * Math.PI / 8;
                        segment(builder, radius, Math.cos(a) * .8, Math.sin(a) * .8, Math.cos(b) * .8, Math.sin(b) * .8, 220);
                    }
                    segment(builder, radius, -2.0, 0, -.85, 0, 230);
                    segment(builder, radius, .85, 0, 2.0, 0, 230);
                    segment(builder, radius, 0, .85, 0, 1.65, 230);
                }
            }
            // Neutral state for the gaze marker, which builds its own quads.
            hudGroup = null;
            geometryRotation = null;
            stroke = 1;
            geometryFlat = false;
            geometryOrigin.zero();
            geometryOpacity = 1;
            // The gaze marker is drawn unless the server filter holds hudGaze set to false.
            if (active != 0 && (!ServerRenderState.filter.contains("hudGaze")
                    || ServerRenderState.filter.getBoolean("hudGaze"))) {
                // The eye origin is taken from the inverse model-view, in the same camera-relative
                // space as body.
                Vector3d eye = new Matrix4d(event.getModelViewMatrix()).invert().transformPosition(new Vector3d());
                Quaterniond aim = gazeRotation(event.getModelViewMatrix(), occupancyTime, settings);
                Vector3d aimForward = aim.transform(new Vector3d(0, 0, -1)).normalize();
                Vector3d aimRight = aim.transform(new Vector3d(1, 0, 0)).normalize();
                Vector3d aimUp = aim.transform(new Vector3d(0, 1, 0)).normalize();
                Vector3d toCentre = new Vector3d(body).sub(eye);
                double aimDistance = aimForward.dot(toCentre);
                // Ray-sphere test against the HUD sphere. A negative discriminant means the gaze
                // ray misses it.
                double squared = aimDistance * aimDistance + radius * radius - toCentre.lengthSquared();
                if (squared >= 0) {
                    double root = Math.sqrt(squared);
                    double intersection = aimDistance - root;
                    // When the eye is inside the sphere the near root is not positive, so the far
                    // hit is used instead.
                    if (intersection <= 0) intersection = aimDistance + root;
                    if (intersection > 0) {
                        double angle = Math.toRadians(HudPacks.aiming().gazeAngle);
                        for (HudAimPack.Stroke item : HudPacks.aiming().marker("gaze")) {
                            Vector3d from = gazeVertex(aimForward, aimRight, aimUp, item.x(), item.y(), angle, toCentre, radius);
                            Vector3d to = gazeVertex(aimForward, aimRight, aimUp, item.u(), item.v(), angle, toCentre, radius);
                            if (from == null || to == null) continue;
                            // Width direction is perpendicular to the stroke and to its midpoint's
                            // view direction. Thickness grows with hit distance times tan(angle),
                            // so the angular width stays constant.
                            Vector3d side = new Vector3d(to).sub(from).cross(new Vector3d(from).add(to).mul(.5).add(body));
                            if (side.lengthSquared() < 1.0e-12) continue;
                            side.normalize().mul(intersection * Math.tan(angle) * item.width() * .5);
                            quad(builder, from, to, side,
                                    HudAppearance.color(item.color() == 0x1000000 ? 0xbdd0d5 : item.color(), brightness),
                                    (int) Math.round(item.opacity() * 255));
                        }
                    }
                }
            }
            MeshData data = builder.build();
            // An empty builder yields no mesh, so nothing is uploaded.
            if (data == null) return;
            // Shader colour, cull, depth, blend and depth-write state are captured so finally can
            // restore them.
            float[] savedColor = RenderSystem.getShaderColor().clone();
            boolean hadDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), hadCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            boolean hadBlend = GL11.glIsEnabled(GL11.GL_BLEND);
            boolean wroteDepth = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            try (VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
                vertexBuffer.bind(); vertexBuffer.upload(data);
                RenderSystem.setShaderColor(1, 1, 1, opacity); RenderSystem.disableCull(); RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // Depth testing is off in helmet view or when the partition renderer masks the
                // HUD; otherwise the world can hide it.
                if (HelmetView.active() || PartitionRenderer.hudUsesMask()) RenderSystem.disableDepthTest();
                else RenderSystem.enableDepthTest();
                // Depth writes are off so the translucent HUD never occludes later geometry.
                RenderSystem.depthMask(false);
                // Textured passes draw before the line mesh, sharing the same translated
                // model-view and projection.
                if (pack.textured && (active & 0x20) != 0)
                    HudXiTexture.render(radius, rotation, settings.heading, modelView,
                            event.getProjectionMatrix(), brightness, occupancyTime / 20, smoothSpeed);
                if (pack.textured && pack.completeXi && !pack.partialXiBands && (active & 0x20) != 0)
                    HudXiTexture.bands(radius, rotation, settings.heading, modelView,
                            event.getProjectionMatrix(), brightness, occupancyTime / 20);
                if (pack.textured && HudPacks.selected().equals("柯西高达-XI")
                        && (active & 0x20) != 0)
                    HudXiTexture.upperBands(radius, rotation, settings.heading, modelView,
                            event.getProjectionMatrix(), brightness, occupancyTime / 20);
                if (pack.textured && (active & 0x20) != 0)
                    HudXiTexture.markers(radius, rotation, settings.heading, modelView,
                            event.getProjectionMatrix(), brightness, occupancyTime / 20);
                if (pack.textured && (active & 4) != 0)
                    HudXiTexture.sides(radius, smoothTravel, settings.heading, rotation,
                            modelView, event.getProjectionMatrix(), brightness);
                if (pack.brass && active != 0)
                    HudBrassTexture.render(radius, rotation, settings.heading, modelView,
                            event.getProjectionMatrix(), brightness);
                vertexBuffer.bind();
                vertexBuffer.drawWithShader(modelView, event.getProjectionMatrix(), PartitionRenderer.hudShader());
                if (pack.textured && active != 0)
                    HudXiTexture.doors(event.getModelViewMatrix(), event.getProjectionMatrix(),
                        brightness, event.getPartialTick().getGameTimeDeltaPartialTick(false), camera);
            } finally {
                // Cull and blend are changed back only when their saved state differs; depth test
                // is always set back to its saved value.
                VertexBuffer.unbind();
                RenderSystem.setShaderColor(savedColor[0], savedColor[1], savedColor[2], savedColor[3]);
                RenderSystem.depthMask(wroteDepth);
                if (hadCull) RenderSystem.enableCull();
                if (hadDepth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
                if (!hadBlend) RenderSystem.disableBlend();
            }
        }
    }

    /**
     * On the sphere, yaw 0 pitch 0 maps to (0,0,-r), yaw 90 to (r,0,0) and pitch 90 to (0,r,0). In
     * flat mode, degrees become arc lengths at that radius. Rotation is applied before the origin
     * offset.
     */
    private static Vector3d point(double radius, double yaw, double pitch) {
        double horizontal = Math.toRadians(yaw), vertical = Math.toRadians(pitch);
        Vector3d point = geometryFlat
                ? new Vector3d(radius * horizontal, radius * vertical, 0)
                : new Vector3d(radius * Math.cos(vertical) * Math.sin(horizontal),
                radius * Math.sin(vertical), -radius * Math.cos(vertical) * Math.cos(horizontal));
        if (geometryRotation != null) geometryRotation.transform(point);
        return point.add(geometryOrigin);
    }
    /**
     * Alpha multiplier for the current shape; drawXiGlow sets it per patch.
     */
    private static float geometryOpacity = 1;
    private static void vertex(BufferBuilder builder, Vector3d point, int alpha) {
        // Alpha is mapped by HudAppearance.coverage, then scaled by geometryOpacity and rounded.
        int effective = Math.round(HudAppearance.coverage(alpha) * geometryOpacity);
        builder.addVertex((float) point.x, (float) point.y, (float) point.z)
                .setColor(tint >> 16 & 255, tint >> 8 & 255, tint & 255, effective);
    }

    /**
     * Cabin heading, or 0 with no settings; used as the scaling anchor in segment().
     */
    private static double settingsHeading() {
        CabinSettings settings = DisplayRenderer.settings();
        return settings == null ? 0 : settings.heading;
    }

    private static void segment(BufferBuilder builder, double radius, double yaw0, double pitch0,
                                double yaw1, double pitch1, int alpha) {
        // tint and stroke are restored on every exit, so style overrides last for one segment
        // only.
        int savedColor = tint;
        double savedStroke = stroke;
        HudPack.Style style = hudGroup == null ? null : HudPacks.current().styles.get(hudGroup);
        if (style != null) {
            // Rotated flow and roof lines scale around the cabin heading instead of yaw zero.
            double anchor = geometryRotation != null && (hudGroup.equals("flow") || hudGroup.equals("roof")) ? settingsHeading() : 0;
            yaw0 = anchor + (yaw0 - anchor) * style.scale() + style.x();
            yaw1 = anchor + (yaw1 - anchor) * style.scale() + style.x();
            pitch0 = pitch0 * style.scale() + style.y();
            pitch1 = pitch1 * style.scale() + style.y();
            alpha = (int) Math.round(alpha * style.opacity());
            stroke *= style.weight();
            if (style.color() != null) tint = style.color();
        }
        Vector3d start = point(radius, yaw0, pitch0), end = point(radius, yaw1, pitch1);
        // The cross product of the line direction and the camera-to-midpoint vector gives a width
        // direction perpendicular to both, so the ribbon faces the camera.
        Vector3d side = new Vector3d(end).sub(start).cross(new Vector3d(start).add(end).mul(.5).add(cameraOffset));
        // A zero-length line, or one seen end-on, has no width direction and is dropped.
        if (side.lengthSquared() < 1.0e-16) { tint = savedColor; stroke = savedStroke; return; }
        // Half-width is radius × 0.00065 × stroke. At radius 1.45 and stroke 1 that is about
        // 0.00094 blocks.
        side.normalize(radius * .00065 * stroke);
        int geometryColor = tint;
        int lightedAlpha = HudLight.alpha(alpha, brightness);
        quad(builder, start, end, side, HudAppearance.color(geometryColor, brightness), lightedAlpha);
        tint = savedColor;
        stroke = savedStroke;
    }

    private static void angularFill(BufferBuilder builder, double radius,
                                    double yaw0, double pitch0, double yaw1, double pitch1,
                                    double yaw2, double pitch2, double yaw3, double pitch3,
                                    int alpha, String group) {
        int savedColor = tint;
        // Fill styles scale about yaw 0, and their group is passed in rather than taken from
        // hudGroup.
        HudPack.Style style = HudPacks.current().styles.get(group);
        if (style != null) {
            alpha = (int) Math.round(alpha * style.opacity());
            if (style.color() != null) tint = style.color();
            yaw0 = yaw0 * style.scale() + style.x();
            yaw1 = yaw1 * style.scale() + style.x();
            yaw2 = yaw2 * style.scale() + style.x();
            yaw3 = yaw3 * style.scale() + style.x();
            pitch0 = pitch0 * style.scale() + style.y();
            pitch1 = pitch1 * style.scale() + style.y();
            pitch2 = pitch2 * style.scale() + style.y();
            pitch3 = pitch3 * style.scale() + style.y();
        }
        tint = HudAppearance.color(tint, brightness);
        int fillAlpha = HudLight.alpha(alpha, brightness);
        Vector3d p0 = point(radius, yaw0, pitch0), p1 = point(radius, yaw1, pitch1);
        Vector3d p2 = point(radius, yaw2, pitch2), p3 = point(radius, yaw3, pitch3);
        // A tactical horizon fill is dropped whole if any of its corners falls inside the front
        // gap around the nose.
        if (frontGapActive && group.equals("horizon") && (inFrontGap(p0) || inFrontGap(p1)
                || inFrontGap(p2) || inFrontGap(p3))) { tint = savedColor; return; }
        vertex(builder, p0, fillAlpha);
        vertex(builder, p1, fillAlpha);
        vertex(builder, p2, fillAlpha);
        vertex(builder, p3, fillAlpha);
        tint = savedColor;
    }

    private static boolean inFrontGap(Vector3d point) {
        return HudFrontGap.inside(point.x, point.y, point.z, frontGapNose.x, frontGapNose.y, frontGapNose.z);
    }

    private static void drawXiGlow(BufferBuilder builder, double radius, List<HudXi.Glow> glow,
                                   double heading, String group) {
        // hudGroup is left set to the given group afterwards. Only geometryOpacity is reset.
        hudGroup = group;
        try {
            for (HudXi.Glow point : glow) {
                HudXi.Patch patch = point.patch();
                geometryOpacity = (float) point.opacity();
                tint = patch.color();
                angularFill(builder, radius, heading + patch.x0(), patch.y0(),
                        heading + patch.x1(), patch.y1(), heading + patch.x2(), patch.y2(),
                        heading + patch.x3(), patch.y3(), patch.alpha(), group);
            }
        } finally { geometryOpacity = 1; }
    }

    /** Two flat side discs left and right of the heading, rotated by the smoothed travel. */
    private static void drawXiSides(BufferBuilder builder, double radius, Quaterniond world,
                                    double heading, double travel) {
        // Each disc is a flat panel centred at heading ±90° on the sphere and turned by the
        // vehicle orientation. Patches spin with the travel value; lines keep the unspun facing.
        hudGroup = "sides";
        geometryFlat = true;
        double sideRadius = radius * .25;
        for (int side : new int[]{ -1, 1 }) {
            double discHeading = Math.toRadians(heading + side * 90);
            geometryOrigin.set(world.transform(new Vector3d(radius * Math.sin(discHeading), 0,
                    -radius * Math.cos(discHeading))));
            Quaterniond facing = new Quaterniond(world).rotateY(Math.PI - discHeading);
            geometryRotation = new Quaterniond(facing).rotateZ(Math.toRadians(side * travel));
            // Textured packs emit no patches here but still get the side lines.
            for (HudXi.Patch patch : HudPacks.current().textured ? List.<HudXi.Patch>of() : HudXi.sidePatches()) {
                tint = patch.color();
                angularFill(builder, sideRadius, patch.x0(), patch.y0(), patch.x1(), patch.y1(),
                        patch.x2(), patch.y2(), patch.x3(), patch.y3(), patch.alpha(), "sides");
            }
            geometryRotation = facing;
            for (HudDesign.Line line : HudXi.sideLines()) {
                tint = line.color();
                stroke = line.weight();
                segment(builder, sideRadius, line.x(), line.y(), line.u(), line.v(), line.alpha());
            }
        }
        // Restores the state this method changed; hudGroup returns to horizon because the caller
        // is in the horizon block.
        geometryFlat = false;
        geometryOrigin.zero();
        geometryRotation = null;
        hudGroup = "horizon";
    }

    /** Flat side discs of the tactical pack, placed left and right of the world heading. */
    private static void drawSideDiscs(BufferBuilder builder, double radius) {
        // Tactical discs sit at world heading ±90°, with no vehicle rotation and no spin. They are
        // 0.16 of the radius, against 0.25 for XI discs.
        hudGroup = "sides";
        geometryFlat = true;
        double sideRadius = radius * .16;
        for (int side : new int[]{ -1, 1 }) {
            double centre = Math.toRadians(worldHeading);
            geometryOrigin.set(side * radius * Math.cos(centre), 0, side * radius * Math.sin(centre));
            geometryRotation = new Quaterniond()
                    .rotateY(-centre + side * Math.PI / 2);
            for (HudTactical.DiscPatch patch : HudTactical.discPatches()) {
                tint = patch.color();
                angularFill(builder, sideRadius, patch.x0(), patch.y0(), patch.x1(), patch.y1(),
                        patch.x2(), patch.y2(), patch.x3(), patch.y3(), patch.alpha(), "sides");
            }
            for (HudDesign.Line line : HudTactical.discLines()) {
                tint = line.color();
                stroke = line.weight();
                segment(builder, sideRadius, line.x(), line.y(), line.u(), line.v(), line.alpha());
            }
        }
        geometryFlat = false;
        geometryOrigin.zero();
        geometryRotation = null;
        hudGroup = "horizon";
        // Restores the stroke and tint that draw() set before the horizon block.
        stroke = .7;
        tint = 0x20dfbd;
    }

    /**
     * Corners go a−side, b−side, b+side, a+side, which keeps the winding order QUADS expects.
     */
    private static void quad(BufferBuilder builder, Vector3d a, Vector3d b, Vector3d side, int color, int alpha) {
        int saved = tint;
        tint = color;
        vertex(builder, new Vector3d(a).sub(side), alpha); vertex(builder, new Vector3d(b).sub(side), alpha);
        vertex(builder, new Vector3d(b).add(side), alpha); vertex(builder, new Vector3d(a).add(side), alpha);
        tint = saved;
    }

    /**
     * Indexed by the character minus '0'. Bit i of the entry selects STROKES[i].
     */
    private static final int[] DIGITS = { 63, 6, 91, 79, 102, 109, 125, 7, 127, 111 };
    /**
     * Each stroke is {x0, y0, x1, y1} in a character cell one unit wide and two units tall.
     */
    private static final double[][] STROKES = { { 0, 2, 1, 2 }, { 1, 2, 1, 1 }, { 1, 1, 1, 0 }, { 0, 0, 1, 0 }, { 0, 1, 0, 0 }, { 0, 2, 0, 1 }, { 0, 1, 1, 1 } };

    /** Seven-segment angular text, widened by 1/cos(pitch) to keep its on-screen width. */
    private static void label(BufferBuilder builder, double radius, String text, double yaw,
                              double pitch, int alpha) {
        // Characters sit 1.5 cells apart with the trailing gap removed, so "-60" is (4.5 − 0.5) ×
        // 1.1 = 4.4° wide, centred on yaw.
        double height = 1.1, pixel = height, width = (text.length() * 1.5 - .5) * pixel;
        // Cosine is floored at 0.25, so the widening never exceeds 4×. At pitch 60 it is 2×.
        double lateralScale = 1 / Math.max(.25, Math.cos(Math.toRadians(pitch)));
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            // The only callers pass Integer.toString of pitch values, so just the minus sign and
            // digits reach the DIGITS lookup.
            int mask = character == '-' ? 64 : character == 'S' ? 109 : character == 'H' ? 118
                    : character == ' ' ? 0 : DIGITS[character - '0'];
            for (int bit = 0; bit < 7; bit++) if ((mask & 1 << bit) != 0) {
                double[] stroke = STROKES[bit];
                segment(builder, radius,
                        yaw + (-width / 2 + (i * 1.5 + stroke[0]) * pixel) * lateralScale,
                        pitch + stroke[1] * pixel,
                        yaw + (-width / 2 + (i * 1.5 + stroke[2]) * pixel) * lateralScale,
                        pitch + stroke[3] * pixel, alpha);
            }
        }
    }

    /**
     * Key mappings must be registered on the mod event bus, unlike the game-bus handlers above.
     */
    @EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Keys {
        @SubscribeEvent public static void register(RegisterKeyMappingsEvent event) { event.register(TOGGLE); event.register(ALIGN); }
    }

    /**
     * Single shared follower, so its smoothing state persists across frames.
     */
    private static final GazeFollow gazeFollow = new GazeFollow();
    /**
     * Reports the local HUD toggle.
     */
    public static boolean aimingEnabled() { return enabled; }

    static Quaterniond gazeRotation(Matrix4f modelView, double gameTime, CabinSettings settings) {
        Matrix4d inverse = new Matrix4d(modelView).invert();
        // The camera rotation comes from the inverse model-view. The level, cabin id and helmet
        // flag are passed with the sample.
        return gazeFollow.sample(inverse.getNormalizedRotation(new Quaterniond()), gameTime,
                Arrays.asList(Minecraft.getInstance().level, settings.id, HelmetView.active()));
    }

    private static Vector3d gazeVertex(Vector3d forward, Vector3d right, Vector3d up,
                                       double x, double y, double angle, Vector3d centre, double radius) {
        // Offsets forward by tan(angle) × x along right and tan(angle) × y along up, so x and y
        // are in units of the gaze angle.
        Vector3d direction = new Vector3d(forward).fma(Math.tan(angle) * x, right)
                .fma(Math.tan(angle) * y, up).normalize();
        double aim = direction.dot(centre);
        double travel = aim * aim + radius * radius - centre.lengthSquared();
        if (travel < 0) return null;
        double root = Math.sqrt(travel);
        double distance = aim - root;
        if (distance <= 0) distance = aim + root;
        // The hit point is made relative to the sphere centre, matching the translated model-view.
        // Misses and hits behind the eye return null.
        return distance > 0 ? direction.mul(distance).sub(centre) : null;
    }
}
