/*
 * Draws the client-side flight HUD for the display's owning sub-level as coloured quads on a
 * sphere centred on the HUD bounds, and handles its two key bindings. Each client tick, tick
 * measures the HUD centre's world movement into a smoothed velocity and the animation phases, and
 * handles the toggle and nose-alignment keys. Each frame, draw reads those results and fills one
 * quad buffer with the horizon, pitch ladder, pack fills, front symbols, roof, flow and velocity
 * marker for the active pack. Its helpers share mutable static state (tint, stroke, hudGroup,
 * geometryRotation, geometryOrigin, geometryFlat, geometryOpacity), which every caller sets before
 * drawing and resets afterwards.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratebex.region.HudDesign;
import dev.dratebex.region.HudFade;
import dev.dratebex.region.HudFrontGap;
import dev.dratebex.region.HudLight;
import dev.dratebex.region.HudMotion;
import dev.dratebex.region.HudTactical;
import dev.dratebex.region.HudXi;
import dev.dratebex.region.HudXiBand;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Flight HUD drawn as coloured quads on a sphere around the cockpit display.
 */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class FlightHud {
    /**
     * Toggles the whole HUD on and off; registered on the mod bus by Keys.register.
     */
    private static final KeyMapping TOGGLE = new KeyMapping(
            "key.omni_display.hud", GLFW.GLFW_KEY_J, "key.categories.omni_display");
    /**
     * Takes the camera's look direction as the vehicle's new shared nose direction.
     */
    private static final KeyMapping ALIGN = new KeyMapping(
            "key.omni_display.align", GLFW.GLFW_KEY_K, "key.categories.omni_display");

    /**
     * Read by draw; only the toggle key changes it, and only when no screen is open.
     */
    private static boolean enabled = true;
    /**
     * Recomputed at the start of each draw from the settings; the line, fill and vertex helpers
     * all read it when colouring.
     */
    private static int brightness = 150;
    /**
     * Line width multiplier read by segment; callers set it before each line and segment restores
     * it after styling.
     */
    private static double stroke = 1.0;
    /**
     * Current RGB colour packed as 0xRRGGBB; vertex takes the red, green and blue bytes from it.
     */
    private static int tint = 0x78FFFF;

    /**
     * Vector from the camera eye to the HUD centre, set in draw; segment adds it to each line's
     * midpoint to get the view ray for widening the line.
     */
    private static final Vector3d cameraOffset = new Vector3d();
    /**
     * Owner sub-level seen on the previous tick; when it changes, the nose and the cached bounds
     * are reset.
     */
    private static ClientSubLevel last;
    /**
     * World position of the HUD centre on the previous measured tick; null means the next tick
     * cannot compute a velocity.
     */
    private static Vector3d lastCenter;
    /**
     * Display selection the telemetry was gathered for; a different selection resets velocity and
     * phases.
     */
    private static Object telemetrySelection;
    /**
     * Game time of the last measured tick, used to find dt and to spot gaps or backwards jumps in
     * time.
     */
    private static long lastTime = Long.MIN_VALUE;
    /**
     * Length of velocity in blocks per second; draw uses it to choose the velocity marker and to
     * drive the speed readouts.
     */
    private static double speed;
    /**
     * Exponentially smoothed world velocity of the HUD centre in blocks per second.
     */
    private static final Vector3d velocity = new Vector3d();
    /**
     * Local HUD-box centre at the last reset; a move of more than 1e-4 blocks counts as a new
     * layout and resets telemetry.
     */
    private static Vector3d telemetryCenter;
    /**
     * Rotation applied by point after placing a sphere point; null leaves points in world axes.
     */
    private static Quaterniond geometryRotation;
    /**
     * Unit world-space nose used by inFrontGap to test horizon fills against the front gap.
     */
    private static final Vector3d frontGapNose = new Vector3d();
    /**
     * True only while a tactical pack draws with a non-zero mask; then angularFill drops horizon
     * fills that touch the front gap.
     */
    private static boolean frontGapActive;
    /**
     * When true, point lays yaw and pitch out on a flat plane instead of the sphere; only the
     * side-window helpers set it.
     */
    private static boolean geometryFlat;
    /**
     * Scroll phases for the tactical and Xi flow patterns, advanced each tick from the forward
     * speed and reset with telemetry.
     */
    private static double flowPhase;
    /**
     * Compass heading of the world-space nose in degrees, computed in draw and read by
     * drawSideDiscs.
     */
    private static double worldHeading;
    private static double xiPhase;
    /**
     * Side-window rotation in degrees, advanced by forward speed; drawXiSides and the textured
     * side pass turn the side patches by it.
     */
    private static double xiTravel;
    /**
     * Position of the moving horizon glow; it grows by the glow rate times dt each measured tick.
     */
    private static double xiGlowTravel;
    /**
     * Glow phase from plain time alone, used instead of xiGlowTravel when forward speed is under
     * 0.25.
     */
    private static double xiIdlePhase;
    /**
     * Offset added by point after rotation, so flat side windows can be placed out on the sphere.
     */
    private static final Vector3d geometryOrigin = new Vector3d();
    /**
     * Vehicle-local nose as a unit vector in the horizontal plane; a heading h gives (sin h, 0,
     * -cos h), so 0 degrees is -Z and 90 degrees is +X.
     */
    private static final Vector3d forward = new Vector3d(0.0, 0.0, -1.0);
    /**
     * Selection and settings revision the cached bounds belong to; draw calls hudBounds again only
     * when either differs.
     */
    private static Object boundsSelection;
    private static long boundsRevision;
    private static AABB bounds;
    private static String hudGroup;

    /**
     * Runs after every client tick. It resets state when the owner changes, derives the nose from
     * the shared heading, measures the HUD centre's world motion between ticks into the smoothed
     * velocity and phases, and then handles queued key presses. Telemetry is cleared when there is
     * no owner or level, and re-zeroed when the selection or the HUD centre changes.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Called on every tick with the game directory; HudPacks is handed it before any pack is
        // read this tick.
        HudPacks.initialize(minecraft.gameDirectory.toPath());
        ClientSubLevel current = DisplayRenderer.owner();
        // A different owner (including null) means the old nose and cached bounds belong to
        // another vehicle.
        if (current != last) {
            last = current;
            forward.set(0.0, 0.0, -1.0);
            boundsSelection = null;
            bounds = null;
        }
        var settings = DisplayRenderer.settings();
        // The shared heading overrides any local nose each tick, so an alignment only lasts once
        // it comes back in the settings.
        if (settings != null) {
            var radians = Math.toRadians(settings.heading);
            forward.set(Math.sin(radians), 0.0, -Math.cos(radians));
        }
        if (current == null || minecraft.level == null) {
            HudAppearance.clear();
            lastCenter = null;
            telemetrySelection = null;
            telemetryCenter = null;
            speed = 0.0;
            velocity.zero();
        } else {
            var box = DisplayRenderer.hudBounds();
            if (box != null) {
                var center = box.getCenter();
                // World position of the HUD centre at the full-tick pose, so positions taken one
                // tick apart give a velocity.
                var world = DisplayRenderer.hudPose(1.0f, true)
                        .transformPosition(new Vector3d(center.x, center.y, center.z));
                var now = minecraft.level.getGameTime();
                // Telemetry from another selection or another box layout is not comparable, so
                // velocity, phases and the previous position start over.
                if (telemetrySelection != DisplayRenderer.selection() || telemetryCenter == null
                        || telemetryCenter.distanceSquared(new Vector3d(
                        center.x, center.y, center.z)) > 1.0E-8) {
                    lastCenter = null;
                    telemetrySelection = DisplayRenderer.selection();
                    speed = 0.0;
                    velocity.zero();
                    flowPhase = 0.0;
                    xiPhase = 0.0;
                    xiTravel = 0.0;
                    xiGlowTravel = 0.0;
                    telemetryCenter = new Vector3d(center.x, center.y, center.z);
                }
                // Velocity is measured only across a forward step of at most 20 ticks; dt is in
                // seconds, e.g. 1 tick gives dt = 0.05.
                if (lastCenter != null && now > lastTime && now - lastTime <= 20L) {
                    var dt = (now - lastTime) / 20.0;
                    // Raw velocity in blocks per second from the centre's displacement over dt.
                    var vector = new Vector3d(world).sub(lastCenter).div(dt);
                    // Non-finite results and jumps of 2000 blocks per second or more are treated
                    // as teleports and zero the velocity rather than being smoothed in.
                    if (Double.isFinite(vector.lengthSquared()) && vector.length() < 2000.0) {
                        // Exponential smoothing with a 0.18 s time constant: for dt = 0.05 the
                        // factor is 1 - exp(-0.278) ≈ 0.24, so about a quarter of the gap to the
                        // new value closes each tick.
                        velocity.lerp(vector, 1.0 - Math.exp(-dt / 0.18));
                        speed = velocity.length();
                        // World-space nose, so the phase updates below are driven only by speed
                        // along the nose, with the sign kept.
                        var nose = new Quaterniond(current.renderPose().orientation())
                                .normalize().transform(new Vector3d(forward));
                        flowPhase = HudTactical.phase(flowPhase,
                                velocity.dot(nose), dt);
                        xiPhase = HudXi.phase(xiPhase,
                                velocity.dot(nose), dt);
                        xiTravel = HudXi.travel(xiTravel,
                                velocity.dot(nose), dt);
                        xiGlowTravel += HudXi.movingGlowRate(
                                velocity.dot(nose)) * dt;
                    } else {
                        velocity.zero();
                        speed = 0.0;
                    }
                } else if (now < lastTime || now - lastTime > 20L) {
                    velocity.zero();
                    speed = 0.0;
                }
                HudAppearance.tick(minecraft.level, world);

                // Stored after the velocity step, so the next tick measures from this position.
                lastCenter = new Vector3d(world);
                lastTime = now;
            }
        }
        // Runs on every tick, whether or not there is an owner.
        HudXiState.tick();

        // Clicks are drained even while a screen is open, so presses made in a menu are dropped
        // instead of acting later.
        while (TOGGLE.consumeClick()) {
            if (minecraft.screen == null) {
                enabled = !enabled;
                notice(enabled ? "飞行 HUD 已开启" : "飞行 HUD 已关闭");
            }
        }
        while (ALIGN.consumeClick()) {
            if (minecraft.screen != null || current == null) {
                continue;
            }
            // The camera look vector is taken into vehicle-local space with the conjugate
            // orientation, then flattened, since the nose is kept horizontal.
            var raw = minecraft.gameRenderer.getMainCamera().getLookVector();
            var local = current.renderPose().orientation().conjugate(new Quaterniond())
                    .transform(new Vector3d(raw));
            local.y = 0.0;
            // A horizontal part shorter than 0.1 means the player is looking almost straight up or
            // down, which gives no usable direction.
            if (local.lengthSquared() < 0.01) {
                notice("请沿座舱前方平视后再校准。");
            } else if (settings != null && settings.animating(minecraft.level.getGameTime())) {
                notice("请等待开关机动画结束后再校准。");
            } else {
                // The heading sent is atan2(x, -z) in degrees, the inverse of the
                // heading-to-vector rule in this method: e.g. local (1, 0, 0) gives 90.
                forward.set(local.normalize());
                DisplayRenderer.align((int) Math.round(
                        Math.toDegrees(Math.atan2(forward.x, -forward.z))));
                notice("已提交共享机头方向校准。");
            }
        }
    }

    private static void notice(String message) {
        var player = Minecraft.getInstance().player;
        if (player != null) {
            player.displayClientMessage(Component.literal(message), true);
        }
    }

    /**
     * Draws the HUD after the level stage at low priority. It returns early when the HUD is off, a
     * screen is open, the partition hides it, or there is no owner, settings, brightness, opacity
     * or fade. Otherwise it builds one position-colour quad mesh around the HUD centre, runs the
     * textured pack passes, draws the mesh with the partition shader and restores the GL state it
     * changed.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void draw(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !enabled || Minecraft.getInstance().screen != null
                || !PartitionRenderer.hudVisible()) {
            return;
        }
        var current = DisplayRenderer.owner();
        if (current == null) {
            return;
        }
        var settings = DisplayRenderer.settings();
        if (settings == null) {
            return;
        }
        brightness = HudAppearance.brightness(settings.hudBrightness);
        if (brightness == 0) {
            return;
        }
        // Fractional game time; tick / 20.0 is seconds for the animated parts.
        double tick = Minecraft.getInstance().level.getGameTime()
                + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        if (HudAppearance.opacity() <= 0.0f) {
            return;
        }
        // Power-on/off wave amount; at 0.001 or below the HUD is treated as fully faded and
        // nothing is drawn.
        float fade = (float) HudFade.amount(
                settings.waveBase, settings.waveTimes, settings.waveTargets, tick);
        if (fade <= 0.001f) {
            return;
        }
        // The bounds are cached and fetched again only when the selection or the settings revision
        // changes.
        if (boundsSelection != DisplayRenderer.selection()
                || boundsRevision != settings.revision) {
            boundsSelection = DisplayRenderer.selection();
            boundsRevision = settings.revision;
            bounds = DisplayRenderer.hudBounds();
        }
        var box = bounds;
        if (box == null) {
            return;
        }
        var center = box.getCenter();
        // Centre at the partial-tick pose in world space; its y is kept as front before the eye
        // position is subtracted.
        var cameraRelative = DisplayRenderer.hudPose(event.getPartialTick().getGameTimeDeltaPartialTick(false), false)
                .transformPosition(new Vector3d(center.x, center.y, center.z));
        var front = cameraRelative.y;
        var eye = event.getCamera().getPosition();
        cameraRelative.sub(eye.x, eye.y, eye.z);
        // Sphere radius is half the smallest box side plus 0.45, scaled by hudScale percent: a 2
        // by 3 by 4 box at 100 gives (1 + 0.45) × 1 = 1.45.
        double radius = (0.5 * Math.min(box.getXsize(), Math.min(
                box.getYsize(), box.getZsize())) + 0.45)
                * (settings.hudScale / 100.0);
        cameraOffset.set(cameraRelative);
        // Model matrix moved to the HUD centre, so all vertices are built relative to the sphere
        // centre.
        var model = new Matrix4f(event.getModelViewMatrix())
                .translate((float) cameraRelative.x, (float) cameraRelative.y, (float) cameraRelative.z);
        try (var allocator = new ByteBufferBuilder(65_536)) {
            var builder = new BufferBuilder(
                    allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            var pack = HudPacks.current();
            // Element bits come from the settings masked by the pack's own bits, and only for
            // built-in packs; otherwise the mask is 0 and only the fills and front lines, gated on
            // settings.hudMask, remain.
            int mask = pack.builtin ? settings.hudMask & pack.mask : 0;

            var orientation = new Quaterniond(current.renderPose().orientation()).normalize();
            var nose = orientation.transform(new Vector3d(forward));
            xiIdlePhase = HudXi.glowPhase(tick / 20.0, 0.0);
            worldHeading = Math.toDegrees(Math.atan2(nose.x, -nose.z));
            frontGapNose.set(nose).normalize();
            // The front-gap cut applies only to tactical packs with something enabled.
            frontGapActive = pack.tactical && mask != 0;
            // Geometry state is reset here because the previous frame can end with any group,
            // rotation or flat mode left set.
            geometryFlat = false;
            geometryOrigin.zero();
            geometryRotation = null;
            stroke = 0.7;
            tint = 0x20DFBD;
            hudGroup = "horizon";
            // Bit 4 enables the horizon: an Xi pack draws its lines, glow, optional heading rings
            // and side windows; a tactical pack draws ribbons, valleys and side discs; any other
            // pack draws a dashed ring.
            if ((mask & 4) != 0) {
                if (pack.xi) {
                    for (var line : HudXi.horizon(pack.completeXi)) {
                        tint = line.color();
                        stroke = line.weight();
                        segment(builder, radius, worldHeading + line.x(), line.y(),
                                worldHeading + line.u(), line.v(), line.alpha());
                    }
                    // At forward speeds under 0.25 the glow follows the time-based idle phase,
                    // otherwise the travel distance.
                    drawXiGlow(builder, radius, HudXi.speedGlow(
                            Math.abs(velocity.dot(nose)) < 0.25
                                    ? xiIdlePhase : xiGlowTravel, velocity.dot(nose)),
                            worldHeading, "horizon");
                    if (pack.completeXi) {
                        hudGroup = "heading";
                        for (var line : HudXi.headingRings()) {
                            tint = line.color();
                            stroke = line.weight();
                            segment(builder, radius, line.x(), line.y(),
                                    line.u(), line.v(), line.alpha());
                        }
                        hudGroup = "horizon";
                    }
                    drawXiSides(builder, radius,
                            new Quaterniond(current.renderPose().orientation()).normalize(),
                            settings.heading);
                } else if (pack.tactical) {
                    tint = 0xE28A36;
                    for (var ribbon : HudTactical.horizon(flowPhase)) {
                        var midpoint = (ribbon.h0() + ribbon.h1()) * 0.5;
                        // Ribbons whose midpoint lies within 12 degrees of ±90 are skipped,
                        // leaving room for the side discs.
                        if (Math.abs(Math.abs(midpoint) - 90.0) < 12.0) {
                            continue;
                        }
                        // Each ribbon is a band 0.32 degrees tall centred on its pitch, offset by
                        // the world heading so it stays fixed relative to the nose.
                        angularFill(builder, radius,
                                worldHeading + ribbon.h0(), ribbon.p0() - 0.16,
                                worldHeading + ribbon.h1(), ribbon.p1() - 0.16,
                                worldHeading + ribbon.h1(), ribbon.p1() + 0.16,
                                worldHeading + ribbon.h0(), ribbon.p0() + 0.16, 120, "horizon");
                    }
                    for (var valley : HudTactical.valleys(flowPhase)) {
                        if (Math.abs(Math.abs(valley.heading()) - 90.0) < 12.0) {
                            continue;
                        }
                        var azimuth = worldHeading + valley.heading();
                        tint = 0x8495AD;
                        angularFill(builder, radius, azimuth - 0.12, -1.3,
                                azimuth + 0.12, -1.3, azimuth + 0.12, -2.0,
                                azimuth - 0.12, -2.0, 190, "horizon");
                        if (valley.arrow()) {
                            // Arrow fill gives a triangle as a quad whose last two corners are the
                            // same point.
                            angularFill(builder, radius, azimuth - 0.50, -2.35,
                                    azimuth + 0.50, -2.35, azimuth, -3.20,
                                    azimuth, -3.20, 200, "horizon");
                        }
                    }
                    drawSideDiscs(builder, radius);
                } else {
                    // Default horizon: 90 dashes 2.8 degrees long, one every 4 degrees of azimuth.
                    for (int azimuth = 0; azimuth < 360; azimuth += 4) {
                        segment(builder, radius, azimuth, 0.0, azimuth + 2.8, 0.0, 155);
                    }
                }
            }

            hudGroup = "pitch";
            // Bit 2 enables the pitch ladder: every 10 degrees from -60 to 60, skipping 0, at four
            // azimuths 90 degrees apart. Each rung has arms from 4 to 9 degrees on both sides with
            // a 1-degree tick pointing toward the horizon, and a label 1 degree above.
            if ((mask & 2) != 0) {
                for (int pitch = -60; pitch <= 60; pitch += 10) {
                    if (pitch == 0) {
                        continue;
                    }
                    for (int azimuth = 0; azimuth < 360; azimuth += 90) {
                        for (int direction : new int[]{-1, 1}) {
                            segment(builder, radius, azimuth + direction * 4, pitch,
                                    azimuth + direction * 9, pitch, 115);
                            segment(builder, radius, azimuth + direction * 9, pitch,
                                    azimuth + direction * 9, pitch + (pitch > 0 ? -1 : 1), 115);
                        }
                        label(builder, radius, Integer.toString(pitch), azimuth, pitch + 1, 135);
                    }
                }
            }
            // At 0.5 blocks per second or more, this rotation turns -Z onto the velocity
            // direction; below that it is null and motion-layer items are skipped.
            var velocityOrientation = speed >= 0.5 ? new Quaterniond()
                    .rotateTo(new Vector3d(0.0, 0.0, -1.0), new Vector3d(velocity).normalize()) : null;

            geometryRotation = orientation;
            var current2 = geometryRotation.transform(new Vector3d(forward));
            var headingDegrees = Math.toDegrees(Math.atan2(current2.x, -current2.z));
            // Each pack fill picks its frame from its layer: world has no rotation, motion follows
            // velocity, any other layer follows the vehicle; only the vehicle layer is offset by
            // the shared heading, and tactical packs shrink it to 80%.
            if (settings.hudMask != 0) {
                for (var fill : pack.fills) {
                    if (fill.layer().equals("motion") && velocityOrientation == null) {
                        continue;
                    }
                    geometryRotation = fill.layer().equals("world") ? null
                            : fill.layer().equals("motion") ? velocityOrientation : orientation;
                    double origin = fill.layer().equals("vehicle") ? settings.heading : 0.0;
                    var scale = pack.tactical && fill.layer().equals("vehicle") ? 0.80 : 1.00;
                    int tintValue = HudAppearance.color(fill.color(), brightness);
                    int alpha = HudLight.alpha(fill.alpha(), brightness);
                    tint = tintValue;
                    var a = point(radius, origin + fill.a().x() * scale,
                            fill.a().y() * scale);
                    var b = point(radius, origin + fill.b().x() * scale,
                            fill.b().y() * scale);
                    var c = point(radius, origin + fill.c().x() * scale,
                            fill.c().y() * scale);
                    // A fill is a triangle, emitted as a quad with its third corner repeated
                    // because the buffer is in quad mode.
                    vertex(builder, a, alpha);
                    vertex(builder, b, alpha);
                    vertex(builder, c, alpha);
                    vertex(builder, c, alpha);
                }
            }
            if (pack.xi && mask != 0) {
                geometryRotation = orientation;
                drawXiGlow(builder, radius,
                        HudXi.cells(tick / 20.0, speed),
                        settings.heading, "status");
            }
            // Bit 0x20 enables the Xi pitch tape, built from the nose's pitch in degrees; the
            // clamp keeps asin inside its domain.
            if (pack.xi && pack.completeXi && (mask & 0x20) != 0) {
                geometryRotation = orientation;
                hudGroup = "pitchTape";
                for (var line : HudXiBand.pitchScale(Math.toDegrees(
                        Math.asin(Math.clamp(nose.y / nose.length(), -1.0, 1.0))))) {
                    tint = line.color();
                    stroke = line.weight();
                    segment(builder, radius, settings.heading + line.x(), line.y(),
                            settings.heading + line.u(), line.v(), line.alpha());
                }
            }
            hudGroup = null;
            // Front symbols are built by the active design and passed through pack.front; textured
            // Xi packs pass an empty list. Groups starting with @ pick the frame as pack fills do,
            // and only @vehicle and ungrouped lines are offset by the heading.
            for (var line : settings.hudMask == 0 ? java.util.List.<HudDesign.Line>of()
                    : pack.front(pack.xi && pack.textured ? java.util.List.of()
                    : pack.xi ? HudXi.front(speed, front, headingDegrees, mask,
                    RadarOverlay.linked(), RadarOverlay.locked())
                    : pack.tactical ? HudTactical.front(tick, speed, front,
                    headingDegrees, mask, RadarOverlay.linked(), settings.mouseLock,
                    RadarOverlay.locked())
                    : HudDesign.front(tick, speed, front, headingDegrees, mask,
                    RadarOverlay.linked(), settings.mouseLock, RadarOverlay.locked()))) {
                if (line.group().equals("@motion") && velocityOrientation == null) {
                    continue;
                }
                geometryRotation = line.group().equals("@world") ? null
                        : line.group().equals("@motion") ? velocityOrientation : orientation;
                double origin = line.group().startsWith("@")
                        && !line.group().equals("@vehicle") ? 0.0 : settings.heading;
                var scale = pack.tactical && line.group().equals("@vehicle") ? 0.80 : 1.00;
                tint = line.color();
                stroke = line.weight();
                segment(builder, radius, origin + line.x() * scale, line.y() * scale,
                        origin + line.u() * scale, line.v() * scale, line.alpha());
            }
            // Roof and flow lines are drawn in the vehicle frame; the pack decides whether they
            // are roof or moving flow lines.
            if (mask != 0) {
                geometryRotation = orientation;
                hudGroup = "flow";
                for (var line : (pack.xi ? HudXi.roof()
                        : pack.tactical ? HudTactical.roof()
                        : HudMotion.flow(tick / 20.0, speed))) {
                    hudGroup = pack.xi || pack.tactical ? "roof" : "flow";
                    tint = line.color();
                    stroke = line.weight();
                    segment(builder, radius, settings.heading + line.x(), line.y(),
                            settings.heading + line.u(), line.v(), line.alpha());
                }
                if (pack.xi) {
                    hudGroup = "roof";
                    for (var patch : HudXi.roofBands()) {
                        tint = patch.color();
                        angularFill(builder, radius,
                                settings.heading + patch.x0(), patch.y0(),
                                settings.heading + patch.x1(), patch.y1(),
                                settings.heading + patch.x2(), patch.y2(),
                                settings.heading + patch.x3(), patch.y3(),
                                patch.alpha(), "roof");
                    }
                    hudGroup = "flow";
                    // The Xi flow uses the speed along the world nose, so its direction follows
                    // forward or reverse motion.
                    for (var line : HudXi.flow(xiPhase, velocity.dot(current2))) {
                        tint = line.color();
                        stroke = line.weight();
                        segment(builder, radius, settings.heading + line.x(),
                                line.y(), settings.heading + line.u(), line.v(),
                                line.alpha());
                    }
                }
            }
            // Velocity marker, drawn in the velocity frame so it sits where the vehicle is
            // heading.
            if (velocityOrientation != null && mask != 0) {
                geometryRotation = velocityOrientation;
                hudGroup = "velocity";
                tint = 0x20DFBD;
                stroke = 1.10;
                if (pack.xi) {
                    for (var line : HudXi.velocity()) {
                        tint = line.color();
                        stroke = line.weight();
                        segment(builder, radius, line.x(), line.y(),
                                line.u(), line.v(), line.alpha());
                    }
                } else {
                    // Default marker: a ring of 16 segments with a radius of 0.8 degrees (segment
                    // i runs from π·i/8 to π·(i+1)/8), plus left, right and upper ticks.
                    int segments = 16;
                    double ringRadius = 0.80;
                    for (int i = 0; i < segments; i++) {
                        double a0 = Math.PI * i / (segments / 2.0);
                        double a1 = Math.PI * (i + 1) / (segments / 2.0);
                        segment(builder, radius,
                                Math.cos(a0) * ringRadius, Math.sin(a0) * ringRadius,
                                Math.cos(a1) * ringRadius, Math.sin(a1) * ringRadius, 220);
                    }
                    segment(builder, radius, -2.0, 0.0, -0.85, 0.0, 230);
                    segment(builder, radius, 0.85, 0.0, 2.0, 0.0, 230);
                    segment(builder, radius, 0.0, 0.85, 0.0, 1.65, 230);
                }
            }
            // State is reset so later helper calls do not inherit this frame's group, rotation or
            // width.
            hudGroup = null;
            geometryRotation = null;
            stroke = 1.0;
            // build returns null when no vertex was added, so there is nothing to upload.
            var mesh = builder.build();
            if (mesh == null) {
                return;
            }
            // Shader colour, depth test, culling, blend and depth write are saved here and
            // restored in the finally block, so the rest of the frame is not left with the HUD's
            // state.
            var previousColour = RenderSystem.getShaderColor().clone();
            boolean savedDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean savedCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            boolean savedBlend = GL11.glIsEnabled(GL11.GL_BLEND);
            boolean savedDepthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            try (var buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
                buffer.bind();
                buffer.upload(mesh);
                // The fade is applied to every vertex through the shader colour's alpha.
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, fade);
                RenderSystem.disableCull();
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // When the partition renderer masks the HUD, depth testing is off; otherwise the
                // level's depth hides the HUD behind it. Depth writes stay off either way, so the
                // HUD never hides anything.
                if (PartitionRenderer.hudUsesMask()) {
                    RenderSystem.disableDepthTest();
                } else {
                    RenderSystem.enableDepthTest();
                }
                RenderSystem.depthMask(false);
                // Textured pack passes draw before the line mesh, each gated on its mask bit;
                // upper bands are drawn only for one named pack.
                if (pack.textured && (mask & 0x20) != 0) {
                    HudXiTexture.render(radius, orientation, settings.heading,
                            model, event.getProjectionMatrix(), brightness, tick / 20.0,
                            speed);
                }
                if (pack.textured && pack.completeXi && !pack.partialXiBands
                        && (mask & 0x20) != 0) {
                    HudXiTexture.bands(radius, orientation, settings.heading, model,
                            event.getProjectionMatrix(), brightness, tick / 20.0);
                }
                if (pack.textured && HudPacks.selected().equals("柯西高达-XI")
                        && (mask & 0x20) != 0) {
                    HudXiTexture.upperBands(radius, orientation, settings.heading,
                            model, event.getProjectionMatrix(), brightness, tick / 20.0);
                }
                if (pack.textured && (mask & 0x20) != 0) {
                    HudXiTexture.markers(radius, orientation, settings.heading, model,
                            event.getProjectionMatrix(), brightness, tick / 20.0);
                }
                if (pack.textured && (mask & 4) != 0) {
                    HudXiTexture.sides(radius, xiTravel, settings.heading, orientation,
                            model, event.getProjectionMatrix(), brightness);
                }
                // Bound again just before drawing, because the textured passes run between the
                // upload and the draw.
                buffer.bind();
                buffer.drawWithShader(model, event.getProjectionMatrix(), PartitionRenderer.hudShader());
                // Doors use the event's own model-view matrix and the eye position, not the matrix
                // moved to the HUD centre.
                if (pack.textured && mask != 0) {
                    HudXiTexture.doors(event.getModelViewMatrix(), event.getProjectionMatrix(),
                            brightness, event.getPartialTick().getGameTimeDeltaPartialTick(false),
                            eye);
                }
            } finally {
                VertexBuffer.unbind();
                RenderSystem.setShaderColor(previousColour[0], previousColour[1],
                        previousColour[2], previousColour[3]);
                RenderSystem.depthMask(savedDepthWrite);
                if (savedCull) {
                    RenderSystem.enableCull();
                }
                if (savedDepthTest) {
                    RenderSystem.enableDepthTest();
                } else {
                    RenderSystem.disableDepthTest();
                }
                if (!savedBlend) {
                    RenderSystem.disableBlend();
                }
            }
        }
    }

    /**
     * Turns yaw and pitch in degrees into a point relative to the HUD centre. On the sphere, yaw 0
     * and pitch 0 give (0, 0, -radius) and yaw 90 gives (radius, 0, 0); in flat mode the angles
     * become arc lengths on a plane. The current geometryRotation and geometryOrigin are then
     * applied.
     */
    private static Vector3d point(double radius, double yaw, double pitch) {
        var azimuth = Math.toRadians(yaw);
        var elevation = Math.toRadians(pitch);
        var local = geometryFlat
                ? new Vector3d(radius * azimuth, radius * elevation, 0.0)
                : new Vector3d(radius * Math.cos(elevation) * Math.sin(azimuth),
                radius * Math.sin(elevation), -radius * Math.cos(elevation) * Math.cos(azimuth));
        if (geometryRotation != null) {
            geometryRotation.transform(local);
        }
        return local.add(geometryOrigin);
    }

    /**
     * Adds one vertex in the current tint. Alpha goes through the appearance coverage and is
     * scaled by geometryOpacity, which drawXiGlow lowers per glow.
     */
    private static void vertex(BufferBuilder builder, Vector3d point, int alpha) {
        int value = Math.round(HudAppearance.coverage(alpha) * geometryOpacity);
        builder.addVertex((float) point.x, (float) point.y, (float) point.z)
                .setColor((tint >> 16) & 255, (tint >> 8) & 255, tint & 255, value);
    }

    /**
     * Shared heading, or 0 when no settings are loaded.
     */
    private static double settingsHeading() {
        var settings = DisplayRenderer.settings();
        return settings == null ? 0.0 : settings.heading;
    }

    /**
     * Draws one line as a thin quad between two angular points. If the current hudGroup has a pack
     * style, its scale, offset, opacity, weight and colour are applied first; flow and roof lines
     * in a rotated frame are scaled about the shared heading, all others about yaw 0. The tint and
     * stroke are restored before returning.
     */
    private static void segment(BufferBuilder builder, double radius, double startYaw, double startPitch,
                                double endYaw, double endPitch, int alpha) {
        var savedTint = tint;
        var savedStroke = stroke;
        var style = hudGroup == null ? null : HudPacks.current().styles.get(hudGroup);
        if (style != null) {
            var center = geometryRotation != null && (hudGroup.equals("flow") || hudGroup.equals("roof"))
                    ? settingsHeading() : 0.0;
            startYaw = center + (startYaw - center) * style.scale() + style.x();
            endYaw = center + (endYaw - center) * style.scale() + style.x();
            startPitch = startPitch * style.scale() + style.y();
            endPitch = endPitch * style.scale() + style.y();
            alpha = (int) Math.round(alpha * style.opacity());
            stroke *= style.weight();
            if (style.color() != null) {
                tint = style.color();
            }
        }
        var start = point(radius, startYaw, startPitch);
        var end = point(radius, endYaw, endPitch);
        // The widening direction is perpendicular to both the line and the view ray from the eye
        // to the line's midpoint, so the quad faces the camera.
        var normal = new Vector3d(end).sub(start).cross(
                new Vector3d(start).add(end).mul(0.5).add(cameraOffset));
        // A zero-length line, or one seen exactly end-on, has no widening direction and is
        // skipped.
        if (normal.lengthSquared() < 1.0E-16) {
            tint = savedTint;
            stroke = savedStroke;
            return;
        }
        // Half-width grows with sphere size: radius 1.45 with stroke 1.0 gives about 0.00094
        // blocks either side of the line.
        normal.normalize(radius * 0.00065 * stroke);
        int styledTint = tint;
        int styledAlpha = HudLight.alpha(alpha, brightness);
        quad(builder, start, end, normal, HudAppearance.color(styledTint, brightness), styledAlpha);
        tint = savedTint;
        stroke = savedStroke;
    }

    /**
     * Fills the quad with the four angular corners given, after applying the group's pack style.
     * Unlike segment, the style always scales about yaw 0. When the front gap is active, a horizon
     * fill with any corner inside the gap is dropped as a whole.
     */
    private static void angularFill(BufferBuilder builder, double radius,
                                    double yaw0, double pitch0, double yaw1, double pitch1,
                                    double yaw2, double pitch2, double yaw3, double pitch3,
                                    int alpha, String group) {
        int savedTint = tint;
        var style = HudPacks.current().styles.get(group);
        if (style != null) {
            alpha = (int) Math.round(alpha * style.opacity());
            if (style.color() != null) {
                tint = style.color();
            }
            yaw0 = yaw0 * style.scale() + style.x();
            yaw1 = yaw1 * style.scale() + style.x();
            yaw2 = yaw2 * style.scale() + style.x();
            yaw3 = yaw3 * style.scale() + style.x();
            pitch0 = pitch0 * style.scale() + style.y();
            pitch1 = pitch1 * style.scale() + style.y();
            pitch2 = pitch2 * style.scale() + style.y();
            pitch3 = pitch3 * style.scale() + style.y();
        }
        // Colour and alpha take the brightness here; vertex applies only coverage and
        // geometryOpacity on top.
        tint = HudAppearance.color(tint, brightness);
        alpha = HudLight.alpha(alpha, brightness);
        var p0 = point(radius, yaw0, pitch0);
        var p1 = point(radius, yaw1, pitch1);
        var p2 = point(radius, yaw2, pitch2);
        var p3 = point(radius, yaw3, pitch3);
        if (frontGapActive && group.equals("horizon")
                && (inFrontGap(p0) || inFrontGap(p1) || inFrontGap(p2)
                || inFrontGap(p3))) {
            tint = savedTint;
            return;
        }
        vertex(builder, p0, alpha);
        vertex(builder, p1, alpha);
        vertex(builder, p2, alpha);
        vertex(builder, p3, alpha);
        tint = savedTint;
    }

    /**
     * Tests a sphere point against the front gap around the nose saved in draw.
     */
    private static boolean inFrontGap(Vector3d vector) {
        return HudFrontGap.inside(vector.x, vector.y, vector.z,
                frontGapNose.x, frontGapNose.y, frontGapNose.z);
    }

    /**
     * Alpha multiplier read by vertex; it is 1 except inside drawXiGlow.
     */
    private static float geometryOpacity = 1.0f;

    /**
     * Draws the glow patches under the given group, each at its own opacity and offset by origin
     * in yaw. The finally block resets the opacity to 1 even if building a patch throws.
     */
    private static void drawXiGlow(BufferBuilder builder, double radius,
                                   java.util.List<HudXi.Glow> glows,
                                   double origin, String group) {
        hudGroup = group;
        try {
            for (var glow : glows) {
                var patch = glow.patch();
                geometryOpacity = (float) glow.opacity();
                tint = patch.color();
                angularFill(builder, radius,
                        origin + patch.x0(), patch.y0(), origin + patch.x1(), patch.y1(),
                        origin + patch.x2(), patch.y2(), origin + patch.x3(), patch.y3(),
                        patch.alpha(), group);
            }
        } finally {
            geometryOpacity = 1.0f;
        }
    }

    /**
     * Draws the two flat Xi side windows at origin ± 90 degrees on the sphere, in the vehicle
     * frame. Each window is rotated to face the centre; its patches also turn about the window's
     * axis by xiTravel degrees, and the lines do not. Patches are skipped for textured packs,
     * which draw their own sides. Flat mode, origin and rotation are cleared afterwards.
     */
    private static void drawXiSides(BufferBuilder builder, double radius,
                                    Quaterniond orientation, double origin) {
        hudGroup = "sides";
        geometryFlat = true;
        // Windows are a quarter of the sphere radius, drawn in flat arc-length units.
        double opticalRadius = radius * 0.25;
        for (int side : new int[]{-1, 1}) {
            double azimuth = Math.toRadians(origin + side * 90);
            geometryOrigin.set(orientation.transform(new Vector3d(
                    radius * Math.sin(azimuth), 0.0, -radius * Math.cos(azimuth))));
            var window = new Quaterniond(orientation).rotateY(Math.PI - azimuth);
            geometryRotation = new Quaterniond(window).rotateZ(Math.toRadians(side * xiTravel));
            for (var patch : HudPacks.current().textured
                    ? java.util.List.<HudXi.Patch>of() : HudXi.sidePatches()) {
                tint = patch.color();
                angularFill(builder, opticalRadius, patch.x0(), patch.y0(),
                        patch.x1(), patch.y1(), patch.x2(), patch.y2(),
                        patch.x3(), patch.y3(), patch.alpha(), "sides");
            }
            geometryRotation = window;
            for (var line : HudXi.sideLines()) {
                tint = line.color();
                stroke = line.weight();
                segment(builder, opticalRadius, line.x(), line.y(),
                        line.u(), line.v(), line.alpha());
            }
        }
        geometryFlat = false;
        geometryOrigin.zero();
        geometryRotation = null;
        hudGroup = "horizon";
    }

    /**
     * Draws the two tactical side discs at ±90 degrees from the world heading in world axes: with
     * worldHeading 0 their centres are (±radius, 0, 0). Afterwards it restores the horizon
     * defaults (group, stroke 0.7, tint) for the drawing that follows.
     */
    private static void drawSideDiscs(BufferBuilder builder, double radius) {
        hudGroup = "sides";
        geometryFlat = true;
        double windowRadius = radius * 0.16;
        for (int side : new int[]{-1, 1}) {
            var heading = Math.toRadians(worldHeading);
            geometryOrigin.set(side * radius * Math.cos(heading),
                    0.0, side * radius * Math.sin(heading));
            geometryRotation = new Quaterniond().rotateY(
                    -heading + side * Math.PI / 2.0);
            for (var patch : HudTactical.discPatches()) {
                tint = patch.color();
                angularFill(builder, windowRadius, patch.x0(), patch.y0(),
                        patch.x1(), patch.y1(), patch.x2(), patch.y2(),
                        patch.x3(), patch.y3(), patch.alpha(), "sides");
            }
            for (var line : HudTactical.discLines()) {
                tint = line.color();
                stroke = line.weight();
                segment(builder, windowRadius, line.x(), line.y(),
                        line.u(), line.v(), line.alpha());
            }
        }
        geometryFlat = false;
        geometryOrigin.zero();
        geometryRotation = null;
        hudGroup = "horizon";
        stroke = 0.7;
        tint = 0x20DFBD;
    }

    /**
     * Emits the four corners of a widened line, start and end each pushed both ways along normal,
     * in the given colour; the caller's tint is restored afterwards.
     */
    private static void quad(BufferBuilder builder, Vector3d start, Vector3d end, Vector3d normal,
                             int color, int alpha) {
        int previous = tint;
        tint = color;
        vertex(builder, new Vector3d(start).sub(normal), alpha);
        vertex(builder, new Vector3d(end).sub(normal), alpha);
        vertex(builder, new Vector3d(end).add(normal), alpha);
        vertex(builder, new Vector3d(start).add(normal), alpha);
        tint = previous;
    }

    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static final double[][] STROKES = {
            {0, 2, 1, 2}, {1, 2, 1, 1}, {1, 1, 1, 0}, {0, 0, 1, 0},
            {0, 1, 0, 0}, {0, 2, 0, 1}, {0, 1, 1, 1}
    };

    /**
     * Draws text from seven possible straight strokes per character, on a 1.5-unit grid per
     * character, scaled by 1.1 and centred on yaw: "-60" is (3 × 1.5 - 0.5) × 1.1 = 4.4 wide,
     * starting at -2.2. Yaw widths are divided by the cosine of the pitch (floored at 0.25), so at
     * 60 degrees they double, offsetting how lines of yaw converge away from the horizon.
     */
    private static void label(BufferBuilder builder, double radius, String text, double yaw,
                              double gridPitch, int alpha) {
        double scale = 1.10;
        double origin = -((text.length() * 1.5) - 0.5) * scale / 2.0;
        double cosinePitch = Math.cos(Math.toRadians(gridPitch));
        double widthScale = 1.0 / Math.max(0.25, cosinePitch);
        for (int character = 0; character < text.length(); character++) {
            char value = text.charAt(character);
            // Each character maps to a bitmask in which bit n enables row n of STROKES; '-', 'S',
            // 'H' and space have their own masks and any other character is looked up in DIGITS.
            int mask = value == '-' ? 0x40 : value == 'S' ? 0x6D
                    : value == 'H' ? 0x76 : value == ' ' ? 0 : DIGITS[value - '0'];
            for (int stroke = 0; stroke < 7; stroke++) {
                if ((mask & (1 << stroke)) == 0) {
                    continue;
                }
                // A stroke row holds the start x, start y, end x and end y within the character
                // cell, before scaling.
                var using = STROKES[stroke];
                double startYaw = yaw + (origin + (character * 1.5 + using[0]) * scale) * widthScale;
                double endYaw = yaw + (origin + (character * 1.5 + using[2]) * scale) * widthScale;
                segment(builder, radius, startYaw, gridPitch + using[1] * scale,
                        endYaw, gridPitch + using[3] * scale, alpha);
            }
        }
    }

    /**
     * Registers both key mappings on the mod event bus, where key registration events are posted.
     */
    @EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Keys {
        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE);
            event.register(ALIGN);
        }
    }
}
