/*
 * Client half of a radar target marker. receive stores the latest server packet in static state:
 * the target, the previous target for interpolation, the receipt time, the level and the cabin id.
 * input turns an empty-handed use click on a screen block into an Aim packet for the server.
 * render draws the target mark as camera-facing quads at the interpolated target. render and
 * linked both treat state as stale if it is older than 20 game ticks, or if it belongs to another
 * level or another cabin.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratebex.CabinPackets;
import dev.dratebex.RadarHooks;
import dev.dratebex.ScreenFaces;
import dev.dratebex.region.HudDesign;
import dev.dratebex.region.HudFade;
import dev.dratebex.region.HudLight;
import dev.dratebex.region.HudXi;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class RadarOverlay {
    /**
     * Linked flag from the last packet; linked() reports it only while the packet is fresh.
     */
    private static boolean networkLinked;
    /**
     * Game time at which the target id or the level last changed; mark designs receive now minus
     * this as the lock-on age.
     */
    private static long acquired;
    private static UUID cabin;
    /**
     * Starts empty, so the first packet that has an id counts as a new acquisition.
     */
    private static String targetId = "";
    private static Vec3 target;
    /**
     * Start point for gliding toward target; equal to target when no glide applies.
     */
    private static Vec3 previous;
    private static long received;
    private static ClientLevel world;

    /**
     * A packet with no "id" key yields an empty id and a null target, which hides the mark in
     * render.
     */
    public static void receive(CabinPackets.Data data) {
        var minecraft = Minecraft.getInstance();
        var tag = data.tag();
        if (minecraft.level == null) return;
        var nextId = tag.getString("id");
        var nextTarget = tag.contains("id")
                ? new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"))
                : null;
        // A new id or a new level restarts the acquisition clock, so the lock-on animation
        // replays.
        if (!nextId.equals(targetId) || world != minecraft.level) acquired = minecraft.level.getGameTime();
        networkLinked = tag.getBoolean("linked");
        // The old target is kept as the glide start only for the same id in the same level;
        // otherwise previous equals the new target and the mark jumps straight to it.
        previous = world == minecraft.level && target != null && nextId.equals(targetId) ? target : nextTarget;
        target = nextTarget;
        targetId = nextId;
        world = minecraft.level;
        received = world.getGameTime();
        cabin = tag.getUUID("cabin");
    }

    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        var minecraft = Minecraft.getInstance();
        var settings = DisplayRenderer.settings();
        // Acts only on a use click with an empty main hand, no open screen, not sneaking, radar
        // available, the view active, and settings with mouse lock, power and a radar link.
        if (!event.isUseItem() || minecraft.player == null || minecraft.screen != null
                || minecraft.player.isShiftKeyDown() || !minecraft.player.getMainHandItem().isEmpty()
                || !RadarHooks.available() || !DisplayRenderer.viewActive()
                || settings == null || !settings.mouseLock || !settings.power || settings.radarLink == null) return;
        if (minecraft.level == null || !(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
                || !ScreenFaces.isScreen(minecraft.level, hit.getBlockPos())) return;
        var anchor = DisplayRenderer.anchor();
        if (anchor == null) return;
        // Cancelled for each hand, so neither hand performs the normal use, but only the main-hand
        // event sends Aim, so one click sends one packet.
        event.setCanceled(true);
        event.setSwingHand(false);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        var camera = minecraft.gameRenderer.getMainCamera();
        // Sends the anchor, the clicked screen block, and the camera's position and look
        // direction.
        PacketDistributor.sendToServer(new CabinPackets.Aim(
                anchor, hit.getBlockPos(), camera.getPosition(), new Vec3(camera.getLookVector())));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        var minecraft = Minecraft.getInstance();
        var settings = DisplayRenderer.settings();
        // Nothing is drawn when the level differs from the packet's level, a screen is open, the
        // HUD is hidden, the settings belong to another cabin, there is no target, or the last
        // packet is more than 20 ticks old.
        if (minecraft.level != world || minecraft.screen != null
                || !PartitionRenderer.hudVisible() || settings == null || settings.radarLink == null
                || !settings.id.equals(cabin)
                || target == null
                || world.getGameTime() - received > 20) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Fractional game time, so the fade and the glide move smoothly between ticks.
        double now = world.getGameTime() + partialTick;
        int screenBrightness = HudAppearance.brightness(settings.hudBrightness);
        if (screenBrightness == 0) {
            return;
        }
        if (HudAppearance.opacity() <= 0.0f) {
            return;
        }
        // Wave fade from the settings; below 0.001 the mark is treated as invisible and skipped.
        float visibility = (float) HudFade.amount(settings.waveBase,
                settings.waveTimes, settings.waveTargets, now);
        if (visibility < 0.001) {
            return;
        }
        double carrierDelay = now - received;
        // The glide runs over 4 ticks after receipt; 2 ticks in, phase is 0.5 and the mark sits
        // halfway between previous and target.
        double phase = previous == null
                ? 1.0
                : Math.clamp(carrierDelay / 4.0, 0.0, 1.0);
        Vec3 local = previous == null
                ? target
                : previous.lerp(target, phase);
        var camera = event.getCamera();
        Vec3 offset = local.subtract(camera.getPosition());
        // Targets at or behind the camera plane are not drawn.
        if (offset.dot(new Vec3(camera.getLookVector())) <= 0.0) {
            return;
        }

        // Camera-aligned right and up axes make every line of the mark face the viewer.
        var right = new Vector3f(1.0f, 0.0f, 0.0f).rotate(camera.rotation());
        var up = new Vector3f(0.0f, 1.0f, 0.0f).rotate(camera.rotation());
        // Size scales with distance at 0.018 per block, with a floor of 0.2; at 50 blocks this
        // gives 0.9, and under about 11 blocks the floor applies.
        double width = Math.max(0.2, offset.length() * 0.018);
        double height = width * 0.09;
        try (var buffers = new ByteBufferBuilder(16384)) {
            var builder = new BufferBuilder(
                    buffers, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            var mark = HudPacks.current().xi
                    ? HudXi.target(now, now - acquired)
                    : HudDesign.target(now, now - acquired);
            for (var line : mark) {
                // Mark coordinates are in mark units and are scaled by width along the right and
                // up axes.
                var start = new Vector3f(right).mul((float) (line.x() * width))
                        .fma((float) (line.y() * width), up);
                var end = new Vector3f(right).mul((float) (line.u() * width))
                        .fma((float) (line.v() * width), up);
                double dx = line.u() - line.x();
                double dy = line.v() - line.y();
                double length = Math.hypot(dx, dy);
                // Zero-length lines have no direction for the perpendicular, so they are skipped.
                if (length < 1.0e-8) continue;
                // Unit perpendicular (-dy, dx) times half the thickness; with width 1 and weight 1
                // the half thickness is 0.022, so the line is 0.044 thick.
                float x = (float) (-dy / length * width * 0.022 * line.weight());
                float y = (float) (dx / length * width * 0.022 * line.weight());
                var normal = new Vector3f(right).mul(x).fma(y, up);
                float alpha = visibility * HudAppearance.coverage(HudLight.alpha(line.alpha(), screenBrightness)) / 255.0f;
                outline(builder, offset, start, end, normal,
                        HudAppearance.color(line.color(), screenBrightness), alpha);
            }
            var mesh = builder.build();
            // build gives null when no vertices were added, for example when every line was
            // skipped.
            if (mesh == null) return;
            // GL state is captured here and restored in the finally block below, so later
            // rendering sees the settings it had before.
            float[] shaderColor = RenderSystem.getShaderColor().clone();
            boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean blending = GL11.glIsEnabled(GL11.GL_BLEND);
            boolean culling = GL11.glIsEnabled(GL11.GL_CULL_FACE);
            boolean depthWriting = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            try (var vertices = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
                vertices.bind();
                vertices.upload(mesh);
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // With depth test and depth writes off, the mark draws over terrain and leaves the
                // depth buffer untouched.
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                vertices.drawWithShader(event.getModelViewMatrix(), event.getProjectionMatrix(),
                        PartitionRenderer.hudShader());
            } finally {
                VertexBuffer.unbind();
                RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
                if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
                if (!blending) RenderSystem.disableBlend();
                if (culling) RenderSystem.enableCull();
                RenderSystem.depthMask(depthWriting);
            }
        }
    }

    /**
     * True only for a fresh packet from the current level and the cabin in the current settings,
     * and only if that packet reported linked.
     */
    public static boolean linked() {
        var minecraft = Minecraft.getInstance();
        var screen = DisplayRenderer.settings();
        return minecraft.level != null && minecraft.level == world
                && screen != null && screen.id.equals(cabin)
                && world.getGameTime() - received <= 20
                && networkLinked;
    }

    public static boolean locked() {
        return linked() && target != null;
    }

    /**
     * Emits one quad per line: start and end offset by minus and then plus the normal, in winding
     * order.
     */
    private static void outline(
            BufferBuilder builder,
            Vec3 offset,
            Vector3f start,
            Vector3f end,
            Vector3f normal,
            int color,
            float alpha
    ) {
        mark(builder, offset, new Vector3f(start).sub(normal), color, alpha);
        mark(builder, offset, new Vector3f(end).sub(normal), color, alpha);
        mark(builder, offset, new Vector3f(end).add(normal), color, alpha);
        mark(builder, offset, new Vector3f(start).add(normal), color, alpha);
    }

    private static void mark(BufferBuilder builder, Vec3 offset, Vector3f vertex, int color, float alpha) {
        // Vertices are camera-relative (target minus camera position plus the mark offset); color
        // is unpacked from 0xRRGGBB and alpha is scaled to 0–255.
        builder.addVertex((float) offset.x + vertex.x, (float) offset.y + vertex.y, (float) offset.z + vertex.z)
                .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, Math.round(alpha * 255f));
    }

}
