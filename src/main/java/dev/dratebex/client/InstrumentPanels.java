/*
 * Keeps the latest cabin data tags sent by the server and shows three instrument panels for the
 * viewed cabin as textured quads in the world, placed around the HUD bounds. Incoming packets go
 * through receive into a small per-cabin cache; during the AFTER_LEVEL stage render paints each
 * panel with Java2D, uploads it as a dynamic texture only when its inputs changed, and draws it,
 * with live radar dots over the first panel. A sneaking use-press with an empty hand that hits the
 * middle panel is consumed and sent to the server. All state is static and shared, and load must
 * refresh the pack layout before frames is called.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratebex.CabinPackets;
import dev.dratebex.CabinSettings;
import dev.dratebex.region.HudFade;
import dev.dratebex.region.InstrumentLayout;
import dev.dratebex.region.InstrumentProjection;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL11;

/**
 * Static client-side event subscriber; every field below is shared between the input handlers, the
 * packet receiver and the renderer, and is cleared whenever the client level object changes.
 */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class InstrumentPanels {
    /**
     * Latest tag per cabin UUID, capped at 32 entries by evicting in insertion order; the stored
     * values are copies, so a new packet always yields a new object for the identity check in
     * render.
     */
    private static final Map<UUID, CompoundTag> data = new LinkedHashMap<>();

    /**
     * Level instance the cached data and textures belong to; compared by identity so a world
     * change triggers reset.
     */
    private static Object world;

    /**
     * One texture per panel index 0 to 2, created on first upload and reused afterwards.
     */
    private static final DynamicTexture[] textures = new DynamicTexture[3];

    private static final ResourceLocation[] ids = new ResourceLocation[3];

    /**
     * Panel placement from the selected pack, or the built-in defaults; replaced wholesale by
     * load.
     */
    private static InstrumentLayout.Panel[] layout = defaults();

    private static double opacity = .82;

    private static int accent = 0xAEA3CC;

    private static int damage = 0xEF777F, intact = 0xA4BFC9;

    /**
     * Artwork revision last applied by load; the sentinel guarantees the first call loads.
     */
    private static long revision = Long.MIN_VALUE;

    /**
     * Tag last painted, compared by reference so any stored copy forces a repaint.
     */
    private static CompoundTag drawn;

    private static boolean radarWasRunning;

    /**
     * Warning bits last painted; -1 never matches a real state, so the first frame repaints.
     */
    private static int drawnWarnings = -1;

    /**
     * System.nanoTime of the last forwarded configure press, used to debounce.
     */
    private static long click;

    /**
     * Telemetry page counter last painted; a change repaints so the telemetry panel cycles pages.
     */
    private static long telemetryPage = Long.MIN_VALUE;

    /**
     * Smoothed radar scale in blocks and the render time it was last updated at; a zero time makes
     * the next update snap instead of easing.
     */
    private static double radarRange = 64, radarTime;

    /**
     * Built fresh each time because load overwrites array slots in place and must not mutate a
     * shared default.
     */
    private static InstrumentLayout.Panel[] defaults() {
        return new InstrumentLayout.Panel[]{
                new InstrumentLayout.Panel(-42, -24.0, 20, 17),
                new InstrumentLayout.Panel(0, -23.0, 28, 20),
                new InstrumentLayout.Panel(42, -24.0, 20, 17)};
    }

    /**
     * Entry point for cabin data packets: resets cached state on a level change, stores a copy of
     * the tag, then either opens a new InstrumentScreen or feeds the tag to the screen already
     * open.
     */
    public static void receive(CabinPackets.Data packet) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (world != client.level) {
            reset();
            world = client.level;
        }
        // Packets without a cabin UUID cannot be keyed, so they are dropped before touching the
        // cache or any screen.
        if (!packet.tag().hasUUID("cabin")) return;
        data.put(packet.tag().getUUID("cabin"), packet.tag().copy());
        // Evicts the oldest insertion; re-putting an existing cabin keeps its original position in
        // the LinkedHashMap order.
        if (data.size() > 32) data.remove(data.keySet().iterator().next());
        if (packet.open()) {
            client.setScreen(new InstrumentScreen(packet));
        } else if (client.screen instanceof InstrumentScreen screen) {
            screen.update(packet.tag());
        }
    }

    /**
     * Releases registered textures and clears painted state so nothing from the previous level is
     * drawn; upload re-registers on next use.
     */
    private static void reset() {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        data.clear();
        drawn = null;
        drawnWarnings = -1;
        for (int i = 0; i < 3; i++) {
            if (ids[i] != null) client.getTextureManager().release(ids[i]);
            textures[i] = null;
            ids[i] = null;
        }
    }

    /**
     * Reloads instruments.json from the selected HUD pack only when the artwork revision changed.
     * Values are reset to defaults first, so keys absent from the file fall back. Files that are
     * symbolic links or over 16384 bytes are rejected, panels must number exactly three, and any
     * failure, including a bad hex colour, is logged and restores the default layout.
     */
    private static void load() {
        if (revision == HudPacks.artworkRevision) return;
        revision = HudPacks.artworkRevision;
        layout = defaults();
        opacity = .82;
        accent = 0xAEA3CC;
        damage = 0xEF777F;
        intact = 0xA4BFC9;
        drawn = null;
        // An absent file is not an error: the defaults set above simply stay in place.
        try {
            var json = HudPacks.root().resolve(HudPacks.selected()).resolve("instruments.json");
            if (!Files.isRegularFile(json)) return;
            if (Files.isSymbolicLink(json) || Files.size(json) > 16384)
                throw new IllegalArgumentException("Invalid instrument pack");
            var root = com.google.gson.JsonParser.parseString(Files.readString(json)).getAsJsonObject();
            opacity = number(root, "opacity", .82, 0, 1);
            accent = color(root, "accent", accent);
            damage = color(root, "damage", damage);
            intact = color(root, "intact", intact);
            if (root.has("panels")) {
                var panels = root.getAsJsonArray("panels");
                if (panels.size() != 3) throw new IllegalArgumentException("Need three panels");
                for (int i = 0; i < 3; i++) {
                    var item = panels.get(i).getAsJsonObject();
                    // Each missing panel key keeps the default value for that slot; e.g. a panel
                    // giving only "width": 80 gets width 60 after clamping and keeps its default
                    // heading, pitch and height.
                    var base = layout[i];
                    layout[i] = new InstrumentLayout.Panel(
                            number(item, "heading", base.heading(), -80, 80),
                            number(item, "pitch", base.pitch(), -75, -10),
                            number(item, "width", base.width(), 10, 60),
                            number(item, "height", base.height(), 10, 45));
                }
            }
        } catch (Exception exception) {
            org.slf4j.LoggerFactory.getLogger("DrateBex")
                    .warn("Instrument pack invalid; using defaults", exception);
            layout = defaults();
        }
    }

    /**
     * Returns the fallback when the key is absent, rejects NaN and infinities by throwing, and
     * clamps everything else; e.g. pitch -5 with range -75 to -10 becomes -10.
     */
    private static double number(com.google.gson.JsonObject object, String key, double fallback,
                                 double minimum, double maximum) {
        if (!object.has(key)) return fallback;
        double value = object.get(key).getAsDouble();
        if (!Double.isFinite(value)) throw new IllegalArgumentException(key);
        return Math.clamp(value, minimum, maximum);
    }

    /**
     * Parses a hex colour with an optional '#', keeping only the low 24 bits; "#AEA3CC" gives
     * 0xAEA3CC. A non-hex string throws, which load catches.
     */
    private static int color(com.google.gson.JsonObject object, String key, int fallback) {
        return object.has(key) ? Integer.parseInt(object.get(key).getAsString().replace("#", ""), 16) & 0xffffff : fallback;
    }

    /** Option 1 means visible; a missing key counts as enabled. */
    private static boolean windowsEnabled() {
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof ModSettingsScreen settings)
            return settings.windowValue("hudWindows") == 1;
        return !ServerRenderState.filter.contains("hudWindows") || ServerRenderState.filter.getBoolean("hudWindows");
    }

    /**
     * Reads a panel option, preferring the live value from an open settings screen so edits
     * preview immediately; otherwise the server filter, defaulting to 100 for keys ending in Size
     * and 0 for others.
     */
    private static int option(String key) {
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof ModSettingsScreen settings)
            return settings.windowValue(key);
        return ServerRenderState.filter.contains(key) ? ServerRenderState.filter.getInt(key) : key.endsWith("Size") ? 100 : 0;
    }

    /**
     * All conditions for drawing or clicking panels: a level matching the cached one, HUD enabled,
     * windows enabled, aiming enabled, an active view with an owner, and a visible partition HUD.
     */
    private static boolean visible() {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        CabinSettings settings = DisplayRenderer.settings();
        return client.level != null && client.level == world && settings != null && settings.hudEnabled
                && windowsEnabled() && FlightHud.aimingEnabled() && DisplayRenderer.viewActive()
                && DisplayRenderer.owner() != null && PartitionRenderer.hudVisible();
    }

    /**
     * Builds the three panel frames around the HUD centre. The origin is the centre of the HUD
     * bounds transformed by the HUD pose; with cameraRelative it is shifted by the camera position
     * for rendering, otherwise it stays in world space for ray hits. Returns null when settings,
     * bounds or owner are missing.
     */
    private static InstrumentLayout.Frame[] frames(float partialTick, boolean cameraRelative) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        CabinSettings settings = DisplayRenderer.settings();
        var bounds = DisplayRenderer.hudBounds();
        if (settings == null || bounds == null || DisplayRenderer.owner() == null) return null;
        var point = bounds.getCenter();
        var origin = DisplayRenderer.hudPose(partialTick, false).transformPosition(
                new org.joml.Vector3d(point.x, point.y, point.z));
        if (cameraRelative) {
            var camera = client.gameRenderer.getMainCamera().getPosition();
            origin.sub(camera.x, camera.y, camera.z);
        }
        // Uses the smallest bounds extent; e.g. a 2-block minimum at hudScale 100 gives radius
        // (.45 + 1) * 1 = 1.45.
        double diameter = Math.min(bounds.getXsize(), Math.min(bounds.getYsize(), bounds.getZsize()));
        double radius = (.45 + .5 * diameter) * (settings.hudScale / 100.0);
        var orientation = new org.joml.Quaterniond(DisplayRenderer.owner().renderPose().orientation()).normalize();
        InstrumentLayout.Frame[] result = new InstrumentLayout.Frame[3];
        // Per-panel offsets and size come from keys panel0X through panel2Size, applied to the
        // pack layout before framing.
        for (int i = 0; i < 3; i++)
            result[i] = InstrumentLayout.frame(InstrumentLayout.adjust(
                    layout[i], option("panel" + i + "X"), option("panel" + i + "Y"),
                    option("panel" + i + "Size")), radius, orientation, origin, settings.heading);
        return result;
    }

    /**
     * Highest priority and receiveCanceled let this see use-button presses before other handlers;
     * action 1 is a press, and a press consumed by configure is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void mouse(InputEvent.MouseButton.Pre event) {
        var binding = net.minecraft.client.Minecraft.getInstance().options.keyUse.getKey();
        if (binding.getType() == InputConstants.Type.MOUSE
                && event.getButton() == binding.getValue() && event.getAction() == 1 && configure())
            event.setCanceled(true);
    }

    /**
     * The same use press also arrives as an interaction event; cancelling it and suppressing the
     * swing keeps the item action from running when the panel was clicked.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isUseItem() && event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                && configure()) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /**
     * Returns true when the current use press targets the middle panel: the player must be
     * sneaking with an empty main hand, no screen open, mouse grabbed and panels visible. The
     * camera look ray is tested against frame 1 in world space.
     */
    private static boolean configure() {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (client.player == null || client.screen != null || !client.mouseHandler.isMouseGrabbed()
                || !client.player.isShiftKeyDown() || !client.player.getMainHandItem().isEmpty()
                || !visible()) return false;
        load();
        var viewFrames = frames(1f, false);
        if (viewFrames == null) return false;
        var cameraPosition = client.gameRenderer.getMainCamera().getPosition();
        var look = client.gameRenderer.getMainCamera().getLookVector();
        if (!viewFrames[1].hit(new org.joml.Vector3d(cameraPosition.x, cameraPosition.y, cameraPosition.z),
                new org.joml.Vector3d(look))) return false;
        long now = System.nanoTime();
        // The 200 ms window makes the two handlers for one press send a single request while both
        // still cancel their events.
        if (now - click > 200_000_000L) { // both mappings report one physical press
            click = now;
            InstrumentScreen.send(DisplayRenderer.anchor(), 0, new CompoundTag());
        }
        return true;
    }

    /**
     * Draws the panels each frame, resetting cached state on a level change and skipping every
     * stage but AFTER_LEVEL, any open screen other than a settings screen previewing instruments,
     * and invisible HUDs.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (world != client.level) {
            reset();
            world = client.level;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || (client.screen != null && !(client.screen instanceof ModSettingsScreen
                && ((ModSettingsScreen) client.screen).previewInstruments()))
                || !visible()) return;
        load();
        CabinSettings settings = DisplayRenderer.settings();
        // settings is non-null here because visible checked it; no tag for this cabin means
        // nothing has been received yet.
        CompoundTag tag = data.get(settings.id);
        if (tag == null) return;
        boolean radarRunning = RadarOverlay.running();
        int warningState = RadarWarningAudio.indicators();
        // Game time advances 20 ticks per second, so the telemetry page counter moves every 160
        // ticks, eight seconds.
        long telemetryPageIndex = client.level.getGameTime() / 160L;
        boolean repageTelemetry = telemetryPageIndex != telemetryPage; telemetryPage = telemetryPageIndex;
        // Textures are repainted only when the tag object, radar running state, telemetry page or
        // warning bits changed, so steady frames skip Java2D and uploads.
        if (drawn != tag || radarWasRunning != radarRunning || repageTelemetry || drawnWarnings != warningState) {
            drawn = tag; radarWasRunning = radarRunning; drawnWarnings = warningState;
            for (int i = 0; i < 3; i++) upload(i, paint(i, tag, radarRunning, warningState));
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        InstrumentLayout.Frame[] viewFrames = frames(partialTick, true);
        if (viewFrames == null) return;
        // Fade factor from the settings wave data at the interpolated tick; nearly invisible or
        // zero-opacity panels skip all GL work.
        float appearCurve = (float)HudFade.amount(settings.waveBase, settings.waveTimes,
                settings.waveTargets, client.level.getGameTime() + partialTick);
        if (appearCurve <= .001 || opacity == 0) return;
        var shader = PartitionRenderer.hudTextureShader();
        if (shader == null) return;
        // GL state and shader colour are captured before changes so the finally block can put
        // depth, blend, cull and depth writes back for later renderers.
        float[] savedColor = RenderSystem.getShaderColor().clone();
        boolean wasDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean wasBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean wasCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean wasWriting = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try {
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Depth testing and writes are off so panels draw over world geometry and do not
            // occlude each other, with blending on for their translucent backgrounds.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            shader.safeGetUniform("TextureMode").set(1f);
            shader.safeGetUniform("Brightness").set(
                    (float)HudAppearance.brightness(settings.hudBrightness) / 100f);
            shader.safeGetUniform("Saturation").set(1f);
            // Final alpha multiplies pack opacity, fade curve and the global HUD opacity; e.g. .82
            // * .5 * 1 gives .41.
            shader.safeGetUniform("HudOpacity")
                    .set((float)opacity * appearCurve * HudAppearance.opacity());
            for (int i = 0; i < 3; i++) {
                // A panel whose texture was never uploaded is skipped rather than drawing an
                // unbound sampler.
                if (ids[i] == null) continue;
                shader.setSampler("ArtworkSampler",
                        client.getTextureManager().getTexture(ids[i]).getId());
                try (ByteBufferBuilder bytes = new ByteBufferBuilder(256);
                     VertexBuffer vertices = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
                    BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS,
                            DefaultVertexFormat.POSITION_TEX_COLOR);
                    // Corners in quad order, mapped to frame positions so texture coordinate (u,
                    // v) lands at the same panel point used by radar and dot.
                    float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
                    for (float[] corner : uv) {
                        var point = viewFrames[i].point(corner[0], corner[1]);
                        builder.addVertex((float)point.x, (float)point.y, (float)point.z)
                                .setUv(corner[0], corner[1]).setColor(-1);
                    }
                    vertices.bind();
                    vertices.upload(builder.buildOrThrow());
                    vertices.drawWithShader(event.getModelViewMatrix(),
                            event.getProjectionMatrix(), shader);
                } finally {
                    VertexBuffer.unbind();
                }
            }
            // Radar dots are drawn on panel 0 after its texture so they appear above the painted
            // rings.
            radar(event, viewFrames[0], partialTick, appearCurve);
        } finally {
            VertexBuffer.unbind();
            RenderSystem.setShaderColor(savedColor[0], savedColor[1], savedColor[2], savedColor[3]);
            if (wasDepth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (!wasBlend) RenderSystem.disableBlend();
            if (wasCull) RenderSystem.enableCull();
            RenderSystem.depthMask(wasWriting);
        }
    }

    /**
     * Copies a BufferedImage into a NativeImage pixel by pixel and either creates and registers
     * the texture for that slot on first use, or overwrites and re-uploads the existing one.
     */
    private static void upload(int i, java.awt.image.BufferedImage image) {
        var native_ = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getRGB(x, y);
                // ARGB to ABGR: swap the red and blue channels
                native_.setPixelRGBA(x, y, c & 0xff00ff00 | ((c >> 16) & 255) | ((c & 255) << 16));
            }
        if (textures[i] == null) {
            textures[i] = new DynamicTexture(native_);
            textures[i].setFilter(true, false);
            ids[i] = net.minecraft.client.Minecraft.getInstance().getTextureManager()
                    .register("omni_instrument_" + i, textures[i]);
        } else {
            textures[i].setPixels(native_);
            textures[i].upload();
        }
    }

    private static java.awt.image.BufferedImage paint(int index, CompoundTag tag, boolean radarRunning) {
        return paint(index, tag, radarRunning, 0);
    }

    private static java.awt.image.BufferedImage paint(int index, CompoundTag tag, boolean radarRunning, int warnings) {
        // The structure panel is 512x352 and the other two 448x320; radar maps its centre and
        // radius to fractions of the 448x320 size.
        int width = index == 1 ? 512 : 448, height = index == 1 ? 352 : 320;
        var image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        var g = image.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Hexagon with the top-right and bottom-left corners cut by 24-pixel diagonals, inset 20
        // pixels top and bottom.
        var shape = new java.awt.Polygon(new int[]{0, width - 24, width, width, 24, 0},
                new int[]{20, 20, 44, height - 20, height - 20, height - 44}, 6);
        g.setColor(new java.awt.Color(6, 16, 27, 225)); g.fill(shape);
        g.setColor(new java.awt.Color(accent)); g.setStroke(new java.awt.BasicStroke(2)); g.draw(shape);
        g.drawLine(20, 56, width - 20, 56);
        g.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.BOLD, 17));
        g.drawString(new String[]{"TACTICAL / 雷达", "STRUCTURE / 机身", "TELEMETRY / 数据"}[index], 22, 45);
        g.setColor(new java.awt.Color(110, 130, 152));
        for (int i = 0; i < 3; i++) {
            g.drawLine(width - 62 + i * 9, 27, width - 55 + i * 9, 35);
            g.drawLine(17 + i * 9, height - 30, 24 + i * 9, height - 22);
        }
        g.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 14));
        if (index == 0) {
            // Scope centre (166, 176) with outer radius 95; radar reuses 166/448 and 176/320 = .55
            // as texture coordinates.
            int cx = 166, cy = 176;
            g.setColor(new java.awt.Color(64, 86, 107));
            for (int radius : new int[]{32, 64, 95}) g.drawOval(cx - radius, cy - radius, radius * 2, radius * 2);
            g.drawLine(cx - 95, cy, cx + 95, cy); g.drawLine(cx, cy - 95, cx, cy + 95);
            g.setColor(new java.awt.Color(accent));
            g.drawString(radarRunning ? "网络在线 · 本机结构已剔除" : "未连接运行中的雷达", 22, height - 36);
            g.setColor(new java.awt.Color(160, 180, 199));
            g.drawString("自动量程 / 前方朝上", 22, 78);
            g.setColor(new java.awt.Color(64, 86, 107));
            g.drawLine(287, 110, 287, 223);
            g.setColor(new java.awt.Color(accent));
            g.drawString("警报状态", 300, 119);
            String[] names = {"遭到雷达探测", "遭到雷达锁定", "遭到攻击"};
            // Bits 0 to 2 of warnings select the three alerts; bit 0 uses the accent colour and
            // the others the damage colour, each on its own 26-pixel row.
            if (warnings == 0) {
                g.setColor(new java.awt.Color(117, 137, 158));
                g.drawString("无警报", 300, 150);
            } else for (int bit = 0; bit < 3; bit++)
                if ((warnings & (1 << bit)) != 0) {
                    g.setColor(new java.awt.Color(bit == 0 ? accent : damage));
                    g.fillRect(296, 137 + bit * 26, 3, 11);
                    g.drawString(names[bit], 306, 147 + bit * 26);
                }
        }
        if (index == 1) {
            // The view value is clamped to 0 to 2, so it selects grid0, grid1 or grid2 and its
            // label, even for out-of-range values.
            byte[] grid = tag.getByteArray("grid" + Math.clamp(tag.getInt("view"), 0, 2));
            int scale = 2, left = (width - 192) / 2, top = 76;
            // Cells are drawn 2 pixels square, row-major at SIZE per row; the loop stops at the
            // shorter of the array and SIZE squared. Value 0 is empty, 3 uses the damage colour, 2
            // a fixed dim colour, any other the intact colour.
            for (int i = 0; i < grid.length && i < InstrumentProjection.SIZE * InstrumentProjection.SIZE; i++) {
                if (grid[i] == 0) continue;
                g.setColor(new java.awt.Color(grid[i] == 3 ? damage : grid[i] == 2 ? 0x726B58 : intact));
                g.fillRect(left + i % InstrumentProjection.SIZE * scale, top + i / InstrumentProjection.SIZE * scale, scale, scale);
            }
            String[] names = "TOP / SIDE / FRONT".split(" / ");
            g.setColor(new java.awt.Color(accent));
            g.drawString(names[Math.clamp(tag.getInt("view"), 0, 2)], 22, 78);
            g.setColor(new java.awt.Color(187, 201, 215));
            g.drawString(tag.getInt("total") == 0 ? "蹲下右键本屏，记录完整机身"
                    : "总计 " + tag.getInt("total") + " · 损坏 " + tag.getInt("broken") + " · 待确认 " + tag.getInt("unknown"), 22, height - 52);
            g.setColor(new java.awt.Color(damage));
            g.drawString(fit(g, tag.getString("message"), width - 44), 22, height - 34);
        }
        if (index == 2) {
            // Type 10 is the NBT compound id; every value of every source is flattened into one
            // list, each copy tagged with its source name.
            var sources = tag.getList("sources", 10); var entries = new ArrayList<CompoundTag>();
            for (int i = 0; i < sources.size(); i++) { var source = sources.getCompound(i);
                for (var value : source.getList("values", 10)) { var copy = ((CompoundTag)value).copy(); copy.putString("source", source.getString("name")); entries.add(copy); }}
            // Four entries per page, rounded up with at least one page; e.g. 9 entries give 3
            // pages, and counter 7 shows page 7 mod 3 = 1.
            int visible = 4, pages = Math.max(1, (entries.size() + visible - 1) / visible);
            int page = Math.floorMod(telemetryPage, pages), start = page * visible, y = 80;
            for (int i = start; i < Math.min(start + visible, entries.size()); i++) {
                var entry = entries.get(i); g.setColor(new java.awt.Color(accent));
                g.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.BOLD, 13));
                g.drawString(fit(g, entry.getString("source"), width - 44), 22, y);
                g.setFont(new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 14));
                g.setColor(new java.awt.Color(190, 204, 217));
                g.drawString(fit(g, entry.getString("label") + "  " + entry.getString("value"), width - 44), 22, y + 18);
                // A negative fraction draws no bar; others are clamped to 0 to 1 for the bar
                // length.
                double fraction = entry.getDouble("fraction");
                if (fraction >= 0) { g.setColor(new java.awt.Color(45, 61, 77)); g.fillRect(22, y + 24, width - 44, 3);
                    g.setColor(new java.awt.Color(accent)); g.fillRect(22, y + 24, (int)((width - 44) * Math.clamp(fraction, 0, 1)), 3); }
                y += 48;
            }
            if (sources.isEmpty()) { g.setColor(new java.awt.Color(150, 169, 189));
                g.drawString("手持数据读取工具", 22, 107); g.drawString("右键载具设备添加信息", 22, 130); }
            g.setColor(new java.awt.Color(117, 137, 158));
            g.drawString("来源 " + sources.size() + " / 16 · 页 " + (page + 1) + " / " + pages, 22, height - 35);
        }
        g.dispose();
        return image;
    }

    /**
     * Drops trailing characters until the text fits the pixel width with the current font; an
     * empty string returns at once.
     */
    private static String fit(java.awt.Graphics2D g, String text, int width) {
        while (!text.isEmpty() && g.getFontMetrics().stringWidth(text) > width) text = text.substring(0, text.length() - 1);
        return text;
    }

    /**
     * Overlays live radar targets on panel 0 when the radar runs. Targets are moved into cabin
     * space with the inverse owner orientation and rotated by the HUD heading, so forward is up.
     * The scale eases toward the farthest horizontal target plus 5 percent, never below 64 blocks.
     */
    private static void radar(RenderLevelStageEvent event, InstrumentLayout.Frame frame, float partialTick, float appearCurve) {
        if (!RadarOverlay.running()) return;
        double rendered = net.minecraft.client.Minecraft.getInstance().level.getGameTime() + partialTick;
        var targets = RadarOverlay.plot(rendered); var bounds = DisplayRenderer.hudBounds(); if (bounds == null) return;
        var point = bounds.getCenter(); var origin = DisplayRenderer.hudPose(partialTick, false).transformPosition(new org.joml.Vector3d(point.x, point.y, point.z));
        var inverse = new org.joml.Quaterniond(DisplayRenderer.owner().renderPose().orientation()).conjugate();
        double heading = Math.toRadians(DisplayRenderer.settings().heading), maxDistance = 64;
        java.util.List<org.joml.Vector3d> local = new ArrayList<>();
        for (var target : targets) { var offset = inverse.transform(new org.joml.Vector3d(target.position().x,
                target.position().y, target.position().z).sub(origin)).rotateY(heading);
            // e.g. a target 100 blocks away horizontally raises the wanted range to 105.
            local.add(offset); maxDistance = Math.max(maxDistance, Math.hypot(offset.x, offset.z) * 1.05); }
        // Elapsed seconds capped at .1; one tick (.05 s) with a .4 s time constant moves the range
        // 1 - e^-0.125, about 11.75 percent of the gap.
        double deltaTime = Math.clamp((rendered - radarTime) / 20.0, 0, .1);
        // Snaps on the first update or when time went backwards.
        if (radarTime == 0 || rendered < radarTime) radarRange = maxDistance;
        else radarRange += (maxDistance - radarRange) * (1 - Math.exp(-deltaTime / .4));
        radarTime = rendered;
        maxDistance = Math.max(64, radarRange);
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(16 * 1024); VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            var b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Sweep angle in radians grows .65 per second, one turn in about 9.7 seconds.
            double sweep = rendered / 20.0 * .65;
            // Scope centre and radius match the painted rings on the 448x320 panel
            for (int i = 0; i < 70; i++) {
                double radius = i / 70d * (95 / 448.0), angle = sweep;
                // Vertical offsets are scaled by 448/320 so a radius given as a width fraction
                // stays round on the 448x320 texture.
                dot(b, frame, 166 / 448.0 + Math.sin(angle) * radius, .55 - Math.cos(angle) * radius * 448.0 / 320.0,
                        .0015, 0x556A71, .65f * appearCurve * (float) opacity * HudAppearance.opacity());
            }
            dot(b, frame, 166 / 448.0, .55, .005, 0xECD0AF, appearCurve * (float) opacity * HudAppearance.opacity());
            for (int i = 0; i < targets.size(); i++) {
                var target = targets.get(i); var offset = local.get(i);
                // A target at the current range lands on the outer ring: 95/448 horizontally and
                // 95/320 = .296875 vertically.
                double u = 166 / 448.0 + offset.x / maxDistance * (95 / 448.0), v = .55 + offset.z / maxDistance * .296875;
                dot(b, frame, u, v, target.selected() ? .008 : .005, target.color(), appearCurve * (float) opacity * HudAppearance.opacity());
                if (target.selected()) { for (int segment = 0; segment < 20; segment++) {
                    // Twenty steps of pi/10 close the ring; .017 by .023 is about 7.6 by 7.4
                    // pixels on the 448x320 panel.
                    double angle = segment * Math.PI / 10.0;
                    dot(b, frame, u + Math.cos(angle) * .017, v + Math.sin(angle) * .023, .0017, accent, appearCurve * (float) opacity * HudAppearance.opacity());
                }
                }
            }
            // All radar dots go into one buffer and one draw with the untextured HUD shader.
            vbo.bind(); vbo.upload(b.buildOrThrow()); vbo.drawWithShader(event.getModelViewMatrix(), event.getProjectionMatrix(), PartitionRenderer.hudShader());
        } finally { VertexBuffer.unbind(); }
    }

    /**
     * Appends one square of half-size radius in panel texture coordinates as a quad of four
     * vertices; alpha is scaled to 0 to 255, e.g. .5 rounds to 128.
     */
    private static void dot(BufferBuilder b, InstrumentLayout.Frame frame, double u, double v,
                            double radius, int color, float alpha) {
        for (var corner : new double[][] {{u-radius,v-radius},{u-radius,v+radius},
                {u+radius,v+radius},{u+radius,v-radius}}) {
            var p = frame.point(corner[0], corner[1]);
            b.addVertex((float) p.x, (float) p.y, (float) p.z)
                    .setColor(color >> 16 & 255, color >> 8 & 255, color & 255,
                            Math.round(alpha * 255));
        }
    }
}
