/*
 * Draws the world either plainly or split by a mask built from the screen faces of cabin
 * enclosures, then blends a "normal" scene and a "screen" scene through that mask. Each frame,
 * renderScenes wraps the vanilla world render, and renderScenesImpl picks one of three paths. The
 * first is a plain render. The second is a one-pass native render clipped against a mask built
 * beforehand. The third is the two-pass pair used under a shader pack, where the normal pass is
 * saved to the normal target before a screen pass. compose, at the AFTER_LEVEL stage, copies main
 * into the matching target, builds the mask if this frame has none, and draws a full-screen
 * composite. Static flags carry state between these steps and are reset at the start of each
 * scene. The three off-screen targets are created lazily by targets and dropped by release, while
 * fail marks the renderer failed until tick's recovery retries.
 */
package dev.dratebex.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;

import dev.dratebex.CabinSettings;
import dev.dratebex.CockpitTrapdoor;
import dev.dratebex.DrateBex;
import dev.dratebex.ScreenFaces;
import dev.dratebex.ScreenTopologyCache;
import dev.dratebex.mixin.DoorAnimationAccessor;
import dev.dratebex.region.AdaptiveRenderRules;
import dev.dratebex.region.DoorScreenFade;
import dev.dratebex.region.Enclosure;
import dev.dratebex.region.HatchSlide;
import dev.dratebex.region.LargeCabinFade;
import dev.dratebex.region.LargeFadeRenderRules;
import dev.dratebex.region.PartitionSurface;
import dev.dratebex.region.PreviewRenderState;
import dev.dratebex.region.RenderRecovery;
import dev.dratebex.region.ScreenCoordinates;
import dev.dratebex.region.ScreenPowerVisibility;
import dev.dratebex.region.SlidingScreenGeometry;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.io.IOException;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Registered on the client game bus so tick and compose receive game events; the nested Shaders
 * class subscribes on the mod bus instead.
 */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class PartitionRenderer {
    /**
     * Added to the key registry through registerKeys; tick opens the settings screen when it is
     * clicked.
     */
    private static final KeyMapping TOGGLE = new KeyMapping(
            "key.omni_display.partition", 297, "key.categories.omni_display");
    /**
     * True only while renderPair's first world render runs; normalPass() reports it and compose
     * returns early while it is set.
     */
    private static boolean normalPass;
    /**
     * Marks a frame whose targets are ready to compose; compose requires it and clears it in its
     * finally block, so one prepared frame is composed at most once.
     */
    private static boolean prepared;
    /**
     * Set by fail and cleared by tick on a mode or level change, on a recovery retry, or when the
     * composite shader reloads; while it is set, available() is false and frames render plainly.
     */
    private static boolean failed;
    /**
     * Last value of enabled() that tick saw, so a server-side toggle of the mode releases every
     * target once.
     */
    private static boolean lastMode;
    /**
     * Sent to the composite as the SingleSceneFade uniform; it is reset to false at scene start,
     * in fail and after each compose.
     */
    private static boolean singlePass;
    /**
     * Frame where no screen pixel can show (sealed cabin, surfaces not potentially visible, or a
     * failed visibility query); normalPass() then returns true and hudVisible() depends on helmet
     * view only.
     */
    private static boolean invisibleFrame;
    /**
     * Native frame entered only through the legacy large-fade rule; compose then uses neutral
     * colour settings and leaves maskReady false.
     */
    private static boolean legacyFadeFrame;
    /**
     * The five shader fields are assigned only by the callbacks in Shaders.register and stay null
     * until the first shader load; available() needs composite and surfaceMask.
     */
    private static ShaderInstance composite;
    /**
     * Writes normalized depth into a target; normalizeDepth throws while it is null.
     */
    private static ShaderInstance photonDepth;
    private static ShaderInstance hudClip;
    private static ShaderInstance hudTexture;
    private static ShaderInstance surfaceMask;
    /**
     * True from a non-legacy compose until the next scene starts, letting the HUD shaders sample
     * the mask that compose just used.
     */
    private static boolean maskReady;
    /**
     * Lets compose skip rebuilding a mask that this frame already built, either on the native path
     * before the world render or in screenPixelsVisible on the two-pass path.
     */
    private static boolean maskBuilt;
    /**
     * GL query object name; 0 means none. It is generated lazily in screenPixelsVisible and
     * deleted in release.
     */
    private static int visibilityQuery;
    /**
     * Tracks failure time and topology version; tick asks it when to retry, and compose resets it
     * after a successful frame.
     */
    private static final RenderRecovery recovery = new RenderRecovery();
    /**
     * Game time of the last logged failure; Long.MIN_VALUE means none, so the next failure is
     * always reported.
     */
    private static long lastFailureNotice = Long.MIN_VALUE;
    /**
     * Set when the frame ran through the shader-pack adapter, so its depth must be normalized
     * before compositing.
     */
    private static boolean photonFrame;
    /**
     * Read by localDoorNormal and localDoorReplacement; scene start, release and compose clear it.
     */
    private static boolean localFrame;
    /**
     * One-pass native clip frame; compose then treats main as both the normal and the screen
     * scene.
     */
    private static boolean nativeFrame;
    /**
     * True only while buildMask runs on the native path. The mask is built before this frame's
     * world render, so no normal depth exists yet to copy in. It also makes drawSurfaces record
     * model planes and try ScreenAnimation.nativeMask.
     */
    private static boolean buildingNativeMask;
    /**
     * Count of world renders in the current pass, checked by timedWorld.
     */
    private static int worldCalls;

    /**
     * True in partition mode, or for a legacy fade frame that is prepared and not yet composed.
     */
    public static boolean largeFadeCompositor() { return enabled() || legacyFadeFrame && prepared; }
    /**
     * Helmet view always shows the HUD; otherwise the display must be active, the frame visible,
     * and either the mask ready or the view active.
     */
    public static boolean hudVisible() { return HelmetView.active() || !invisibleFrame && DisplayRenderer.active() && (maskReady || DisplayRenderer.viewActive()); }
    public static boolean hudUsesMask() { return !HelmetView.active() && maskReady && hudClip != null; }
    /**
     * mask is null until targets runs and after release, so this may only be called while the
     * targets exist.
     */
    public static int trajectoryMaskTexture() { return mask.getColorTextureId(); }

    /**
     * With a ready mask, binds the mask texture and its size to hudClip so the HUD is clipped;
     * otherwise falls back to the vanilla position-colour shader and the HUD draws unclipped.
     */
    public static ShaderInstance hudShader() {
        if (maskReady && hudClip != null) {
            hudClip.setSampler("MaskSampler", mask.getColorTextureId());
            hudClip.safeGetUniform("MaskSize").set(mask.width, mask.height);
            return hudClip;
        }
        return GameRenderer.getPositionColorShader();
    }
    /**
     * Binds mask colour and depth plus the projection's m22 and m32, the terms that relate
     * view-space z to clip depth, so an overlay shader can compare its depth with the mask's.
     */
    static void surfaceOverlay(ShaderInstance shader, Matrix4f projection) {
        shader.setSampler("SurfaceMask", mask.getColorTextureId());
        shader.setSampler("SurfaceDepth", mask.getDepthTextureId());
        shader.safeGetUniform("MaskSize").set(mask.width, mask.height);
        shader.safeGetUniform("ProjectionZ").set(projection.m22(), projection.m32());
    }
    /**
     * Returns null before the shader loads. UseMask is set to 1 or 0 each call, and the samplers
     * are bound only when the mask is ready.
     */
    static ShaderInstance hudTextureShader() {
        if (hudTexture == null) return null;
        hudTexture.safeGetUniform("UseMask").set(maskReady ? 1.0F : 0.0F);
        if (maskReady) {
            hudTexture.setSampler("MaskSampler", mask.getColorTextureId());
            hudTexture.safeGetUniform("MaskSize").set(mask.width, mask.height);
        }
        return hudTexture;
    }
    private static String path = "等待座舱";
    /**
     * Off-screen copies sized like main: normal holds the normal scene, exterior the screen scene,
     * and mask the surface mask.
     */
    private static RenderTarget normal;
    private static RenderTarget exterior;
    /**
     * Its colour texture is reallocated as RGBA16F in targets, so mask channels hold floats rather
     * than 8-bit values.
     */
    private static RenderTarget mask;
    /**
     * Level last seen by tick; a change releases all GPU resources and caches.
     */
    private static ClientLevel world;
    /**
     * Level the shells cache belongs to; checkedVersion is its companion key.
     */
    private static Object checkedWorld;

    /**
     * Local door rendering in its normal form during a normal pass of a local frame.
     */
    static boolean localDoorNormal() { return localFrame && normalPass(); }
    /**
     * Local door replacement applies when the local frame is prepared and not in a normal pass.
     */
    static boolean localDoorReplacement() { return localFrame && prepared && !normalPass(); }
    public static boolean nativeGeometryFrame() { return nativeFrame; }

    /**
     * Partition mode requires the server to report both readiness and the experimental flag.
     */
    public static boolean enabled() {
        return ServerRenderState.ready && ServerRenderState.experimental;
    }

    /**
     * Preview forces false. Otherwise it is true during the two-pass normal pass, a native clip
     * frame, an invisible frame, or a shadow pass while the display is engaged. It is only ever
     * true on the render thread, so other threads always get false.
     */
    public static boolean normalPass() {
        if (PreviewRenderState.active()) return false;
        return (normalPass || NativeClipRuntime.frame() || invisibleFrame
                || DisplayRenderer.renderEngaged() && IrisPhotonCompat.shadowPass()) && RenderSystem.isOnRenderThread();
    }
    /**
     * Needs both core shaders loaded, no failure, and the shader adapter's permission.
     */
    public static boolean available() { return composite != null && surfaceMask != null && !failed && IrisPhotonCompat.allowed(); }

    /**
     * Adds TOGGLE to the registry when this method receives the key-mapping event.
     */
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE);
    }

    /**
     * Runs checks in a fixed order: mode change, level change, recovery retry, then key clicks, so
     * a retry never works on targets from a previous mode or level.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (lastMode != enabled()) {
            release();
            failed = false;
            recovery.reset();
            lastMode = enabled();
        }
        // A new level also forgets the last failure notice, so the first failure there is logged
        // and shown.
        if (world != minecraft.level) {
            release();
            failed = false;
            recovery.reset();
            lastFailureNotice = Long.MIN_VALUE;
            world = minecraft.level;
        }
        // Retries only while failed with a loaded level; on success it drops all targets so the
        // next frame rebuilds them, and invalidates DisplayRenderer's state.
        if (failed && world != null && recovery.retry(world.getGameTime(), ScreenTopologyCache.version(world))) {
            release();
            failed = false;
            DisplayRenderer.invalidate();
        }
        // Drains every queued click, but opens the screen only while none is open, so several
        // clicks in one tick open it once.
        while (TOGGLE.consumeClick()) {
            if (minecraft.screen == null) minecraft.setScreen(new ModSettingsScreen(null));
        }
    }

    /**
     * Frees the GL query and all three targets and clears the caches and per-frame flags, so the
     * next partition frame starts from nothing. It does not clear failed; each caller decides
     * that.
     */
    private static void release() {
        ScreenWaveOverlay.clear();
        LocalScene.clear();
        localFrame = false;
        nativeFrame = false;
        if (visibilityQuery != 0) {
            org.lwjgl.opengl.GL15.glDeleteQueries(visibilityQuery);
            visibilityQuery = 0;
        }
        maskBuilt = false;
        legacyFadeFrame = false;
        invisibleFrame = false;
        checkedWorld = null;
        shells.clear();
        maskReady = false;
        // All targets are destroyed and set to null. targets() then rebuilds them on the next
        // partition frame.
        for (RenderTarget target : new RenderTarget[] { normal, exterior, mask }) if (target != null) target.destroyBuffers();
        mask = null;
        exterior = null;
        normal = null;
        prepared = false;
        IrisPhotonCompat.reset();
    }

    /**
     * Rebuilds the targets when main's size or stencil differs. For example, a resize from
     * 1920x1080 to 1280x720 makes normal.width differ, so release drops everything and three new
     * targets are created at 1280x720.
     */
    private static void targets(RenderTarget main) {
        if (normal != null && (normal.width != main.width || normal.height != main.height
                || normal.isStencilEnabled() != main.isStencilEnabled())) release();
        if (normal != null) return;
        normal = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        exterior = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        mask = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        // Binds the mask's colour texture, then reallocates it as RGBA16F at main's size.
        RenderSystem.bindTexture(mask.getColorTextureId());
        FloatTextureUpload.allocateBound(main.width, main.height, org.lwjgl.opengl.GL30.GL_RGBA16F);
        for (RenderTarget target : new RenderTarget[] { normal, exterior, mask }) {
            // Nearest filtering keeps each sample to one texel of the full-size targets.
            target.setFilterMode(org.lwjgl.opengl.GL11.GL_NEAREST);
            // Stencil mirrors main, so the stencil check in targets' first statement holds until
            // main changes.
            if (main.isStencilEnabled()) target.enableStencil();
        }
    }

    /**
     * Blits the whole source into the whole destination with nearest sampling. The int parameter
     * holds GL buffer bits and shadows the mask field. Main is rebound afterwards, so callers get
     * main back as the write target.
     */
    private static void copy(RenderTarget source, RenderTarget destination, int mask) {
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, source.frameBufferId);
        org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER, destination.frameBufferId);
        org.lwjgl.opengl.GL30.glBlitFramebuffer(0, 0, source.width, source.height, 0, 0,
                destination.width, destination.height, mask, org.lwjgl.opengl.GL11.GL_NEAREST);
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
    }

    /**
     * Topology version the shells cache belongs to; -1 forces a rescan on the first check.
     */
    private static long checkedVersion = -1;

    /**
     * Returns true only when every body is still, closed and unbroken, and every wall cell is a
     * loaded screen block that supports its face toward each interior neighbour. Every door and
     * hatch must also be shut and not animating. The wall scan is cached per enclosure in shells,
     * while door states are read on every call because they change without a topology change.
     */
    private static boolean sealedCabins(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        List<DisplayRenderer.Body> bodies = DisplayRenderer.bodies();
        if (minecraft.level == null || bodies.isEmpty()) return false;
        long version = ScreenTopologyCache.version(minecraft.level);
        // A new level or topology version empties the cache.
        if (checkedWorld != minecraft.level || checkedVersion != version) {
            shells.clear();
            checkedWorld = minecraft.level;
            checkedVersion = version;
        }
        for (DisplayRenderer.Body body : bodies) {
            Enclosure.Result enclosure = body.shape();
            // One moving, open, shapeless or broken body makes the whole set unsealed.
            if (body.moving() != null || enclosure == null || enclosure.open()
                    || body.settings().broken) return false;
            // shells is an identity map, so only the same Result instance reuses a scan.
            Shell shell = shells.get(enclosure);
            if (shell == null) {
                boolean sealed = true;
                HashSet<BlockPos> movable = new HashSet<>();
                for (Enclosure.Cell cell : enclosure.walls()) {
                    BlockPos position = new BlockPos(cell.x(), cell.y(), cell.z());
                    // An unloaded chunk or a non-screen wall gives an unsealed Shell, which stays
                    // cached until the level or topology version changes.
                    if (!minecraft.level.hasChunkAt(position)
                            || !ScreenFaces.isScreen(minecraft.level, position)) {
                        sealed = false;
                        break;
                    }
                    BlockState state = minecraft.level.getBlockState(position);
                    // A door is recorded by its lower half, so both halves collapse into one entry
                    // of the set.
                    if (DrateBex.isDoor(state)) movable.add(state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                            == DoubleBlockHalf.UPPER ? position.below() : position);
                    if (state.is(DrateBex.TRAPDOOR.get())) movable.add(position);
                    // Each side of the wall cell that touches the interior must carry a face. For
                    // example, a wall at x=5 with an interior cell at x=6 must support the EAST
                    // face.
                    for (Direction direction : Direction.values()) {
                        BlockPos support = position.relative(direction);
                        if (enclosure.interior().contains(new Enclosure.Cell(support.getX(), support.getY(), support.getZ()))
                                && !ScreenFaces.supportsFace(minecraft.level, position, direction)) {
                            sealed = false;
                            break;
                        }
                    }
                    if (!sealed) break;
                }
                // The scan result is stored as an immutable copy of the door positions.
                shell = new Shell(sealed, List.copyOf(movable));
                shells.put(enclosure, shell);
            }
            if (!shell.sealed()) return false;
            // Door positions are checked on every call, because opening or animating a door does
            // not change the topology version.
            for (BlockPos position : shell.doors()) {
                BlockState state = minecraft.level.getBlockState(position);
                // A position that no longer holds a door or hatch, or one that is open, ends the
                // check with false.
                if (!(DrateBex.isDoor(state) || state.is(DrateBex.TRAPDOOR.get()))
                        || state.getValue(BlockStateProperties.OPEN)) return false;
                // A hatch counts as open once its animation exceeds 0.001; a sliding door uses
                // AdaptiveRenderRules; a door with neither entity makes the check fail.
                if (minecraft.level.getBlockEntity(position) instanceof DrateBex.DisplayEntity display) {
                    if (display.hatchAnimation(partialTick) > 0.001F) return false;
                } else if (minecraft.level.getBlockEntity(position) instanceof SlidingDoorBlockEntity door) {
                    if (!AdaptiveRenderRules.doorClosed(false,
                            ((DoorAnimationAccessor) door).omni$animation().getValue(partialTick))) return false;
                } else return false;
            }
        }
        return true;
    }

    /**
     * Used on the shader-pack path: an open view with no interior highlight, exactly one body, and
     * that body sealed.
     */
    private static boolean closedCabin(float partialTick) {
        return DisplayRenderer.viewActive() && !InteriorHighlightMask.needed()
                && DisplayRenderer.bodies().size() == 1 && sealedCabins(partialTick);
    }

    /** Cached wall check of one enclosure: whether it is sealed, and its door/hatch positions. */
    private record Shell(boolean sealed, List<BlockPos> doors) {
    }

    /**
     * Identity-keyed cache of wall scans, emptied on a level or version change and by release.
     */
    private static final Map<Enclosure.Result, Shell> shells = new IdentityHashMap<>();

    /** Wraps the vanilla world render, which may run only once per frame (twice on the two-pass path). */
    public static void renderScenes(
            LevelRenderer levelRenderer,
            DeltaTracker deltaTracker,
            boolean renderBlockOutline,
            Camera camera,
            GameRenderer gameRenderer,
            LightTexture lightTexture,
            Matrix4f modelView,
            Matrix4f projection,
            Operation<Void> renderWorld
    ) {
        // The previous operation is restored in finally, so timedWorld uses the innermost active
        // renderScenes' operation and the field is reset after each call.
        Operation<Void> previous = worldRender;
        worldRender = renderWorld;
        try {
            renderScenesImpl(levelRenderer, deltaTracker, renderBlockOutline, camera,
                    gameRenderer, lightTexture, modelView, projection);
        } finally {
            worldRender = previous;
        }
    }

    /**
     * Set only while renderScenes runs; timedWorld invokes it.
     */
    private static Operation<Void> worldRender;

    private static void renderScenesImpl(
            LevelRenderer levelRenderer,
            DeltaTracker deltaTracker,
            boolean renderBlockOutline,
            Camera camera,
            GameRenderer gameRenderer,
            LightTexture lightTexture,
            Matrix4f modelView,
            Matrix4f projection
    ) {
        // Every per-frame flag is cleared before a path is chosen, so a path that returns early
        // leaves nothing from the previous frame.
        ScreenWaveOverlay.clear();
        worldCalls = 0;
        path = "普通/封闭座舱";
        VoxyTrajectoryDepth.beginFrame();
        localFrame = false;
        nativeFrame = false;
        legacyFadeFrame = false;
        invisibleFrame = false;
        maskBuilt = false;
        CabinInstruments.beginScene();
        maskReady = false;
        IrisPhotonCompat.refresh();
        prepared = false;
        photonFrame = false;
        singlePass = false;
        // Helmet view skips all partition work and renders once with the adapter idle.
        if (HelmetView.active()) {
            IrisPhotonCompat.idle();
            timedWorld(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, modelView, projection);
            return;
        }
        // An enabled adapter that no longer allows rendering is treated as a failure, which makes
        // available() false so this frame falls through to the plain render.
        if (enabled() && !failed && IrisPhotonCompat.enabled() && !IrisPhotonCompat.allowed())
            fail(new IllegalStateException("Shader adapter interrupted; scheduling cockpit recovery"));
        // The legacy-frame decision uses the game time plus the partial tick as its time.
        boolean legacyFrame = LargeFadeRenderRules.legacyFrame(enabled(), DisplayRenderer.active(),
                LargeCabinFade.enabled(DisplayRenderer.enclosure()),
                DisplayRenderer.settings() != null && DisplayRenderer.settings().animating(
                        Minecraft.getInstance().level.getGameTime() + deltaTracker.getGameTimeDeltaPartialTick(false)));
        if (enabled() || legacyFrame) {
            if (available() && DisplayRenderer.active()) {
                // Without an open view, a sealed cabin means no screen can show; an exception
                // during the check just counts as not sealed.
                if (!DisplayRenderer.viewActive()) {
                    boolean closed;
                    try { closed = sealedCabins(deltaTracker.getGameTimeDeltaPartialTick(false)); }
                    catch (RuntimeException exception) { closed = false; }
                    if (closed) {
                        // Marks the frame invisible so normalPass() is true and the world renders
                        // as a normal scene.
                        invisibleFrame = true;
                        IrisPhotonCompat.beginNormalScene();
                        timedWorld(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, modelView, projection);
                        return;
                    }
                }
                boolean potentialVisible;
                // An exception from the visibility estimate fails the renderer, cancels any
                // adapter pair, and still renders the world once plainly.
                try { potentialVisible = ScreenSurfaceCache.potentiallyVisible(camera, modelView, projection); }
                catch (RuntimeException exception) { fail(exception); IrisPhotonCompat.abortPair(); IrisPhotonCompat.idle(); timedWorld(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, modelView, projection); return; }
                if (!potentialVisible) {
                    invisibleFrame = true;
                    IrisPhotonCompat.beginNormalScene();
                    timedWorld(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, modelView, projection);
                    return;
                }
                // Under a shader pack an open view takes the Iris/Photon two-pass path; a closed
                // cabin or a legacy fade stays on the one-pass native path below.
                if (IrisPhotonCompat.enabled() && !legacyFrame) {
                    boolean closed;
                    // An exception from closedCabin counts as open, which leads to the two-pass
                    // path.
                    try { closed = closedCabin(deltaTracker.getGameTimeDeltaPartialTick(false)); }
                    catch (RuntimeException exception) { closed = false; }
                    if (!closed) {
                        renderPair(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, modelView, projection);
                        return;
                    }
                }
                // Native path: the mask is built first, then a single world render is clipped by
                // it.
                RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
                try {
                    targets(main);
                    // Cleared here and refilled by drawSurfaces while the native mask is built.
                    BoundModelPlanes.clear();
                    buildingNativeMask = true;
                    // The flag is reset in finally, so an exception can never leave later mask
                    // builds in native mode.
                    try { buildMask(camera, modelView, projection, deltaTracker.getGameTimeDeltaPartialTick(false)); }
                    finally { buildingNativeMask = false; }
                    // Mask drawing leaves its own target bound and its state changed, so main and
                    // the default depth and cull state are restored before the world render.
                    main.bindWrite(true);
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(true);
                    RenderSystem.enableCull();
                    CabinSettings settings = DisplayRenderer.settings();
                    double time = Minecraft.getInstance().level.getGameTime()
                            + deltaTracker.getGameTimeDeltaPartialTick(false);
                    float fade = (float) LargeCabinFade.amount(settings.waveBase, settings.waveTimes,
                            settings.waveTargets, time);
                    IrisPhotonCompat.beginNormalScene();
                    MozangView.prepare(DisplayRenderer.viewActive());
                    // Hands the mask's colour and depth textures to the native clip runtime for
                    // this render.
                    NativeClipRuntime.begin(mask.getColorTextureId(), mask.getDepthTextureId(), 1.0F);
                    NativeRetainedBlocks.prepare(camera, modelView, projection,
                            deltaTracker.getGameTimeDeltaPartialTick(false));
                    nativeFrame = true; legacyFadeFrame = legacyFrame;
                    photonFrame = IrisPhotonCompat.enabled(); prepared = true;
                    path = "原生片元裁剪";
                } catch (RuntimeException exception) { buildingNativeMask = false; NativeClipRuntime.end(); fail(exception); main.bindWrite(true); }
                // The clip runtime ends and maskBuilt is reset after the render, so the mask from
                // this frame is not reused next frame.
                try { timedWorld(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, modelView, projection); }
                finally { NativeClipRuntime.end(); maskBuilt = false; }
                return;
            }
        }
        // Partition mode off, or renderer unavailable: one plain render with the adapter idle.
        IrisPhotonCompat.idle();
        timedWorld(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, modelView, projection);
    }

    /**
     * The normal pass renders into main and is kept in normal; the screen pass then renders the
     * outside view into a cleared main, which compose copies to exterior and blends with normal.
     */
    private static void renderPair(
            LevelRenderer levelRenderer, DeltaTracker deltaTracker, boolean renderBlockOutline,
            Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
            Matrix4f modelView, Matrix4f projection) {
        // A failure here fails the renderer, so the available() check below falls back to one
        // plain render.
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        try { targets(main); main.bindWrite(true); IrisPhotonCompat.beginPair(); }
        catch (RuntimeException exception) { fail(exception); main.bindWrite(true); }
        if (!available()) { timedWorld(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, modelView, projection); return; }
        // Set for the first render so normalPass() is true and compose does nothing for it.
        normalPass = true;
        // Each pass gets its own copy of the matrices, because the world render may change them.
        try { timedWorld(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, new Matrix4f(modelView), new Matrix4f(projection)); }
        finally { normalPass = false; }
        // When the adapter cannot finish the normal pass, the pair is aborted and main keeps the
        // normal scene as the frame.
        if (!IrisPhotonCompat.finishNormal()) { IrisPhotonCompat.abortPair(); return; }
        try {
            // Saves the normal scene's colour and depth before main is cleared for the screen
            // pass.
            copy(main, normal, org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT | org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT);
            photonFrame = IrisPhotonCompat.enabled();
            // Under a shader pack the normal depth is rewritten into normal's depth buffer in a
            // common form.
            if (photonFrame) normalizeDepth(normal, projection);
            // No screen pixel survives the normal scene's depth, so the normal frame in main is
            // kept and the screen pass is skipped.
            if (!screenPixelsVisible(camera, modelView, projection, deltaTracker.getGameTimeDeltaPartialTick(false))) {
                IrisPhotonCompat.abortPair(); invisibleFrame = true; prepared = false; maskReady = false; return;
            }
            // prepared is set only after main is cleared, so compose runs for the screen pass and
            // never for the normal one.
            main.clear(Minecraft.ON_OSX); main.bindWrite(true); prepared = true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            IrisPhotonCompat.abortPair(); fail(new RuntimeException(exception)); main.bindWrite(true); return;
        }
        IrisPhotonCompat.beginScreen(); CabinInstruments.beginScene();
        // The screen pass is this frame's one allowed second world render.
        worldCalls = 0;
        try {
            timedWorld(levelRenderer, deltaTracker, renderBlockOutline, camera, gameRenderer, lightTexture, new Matrix4f(modelView), new Matrix4f(projection));
            // Under a shader pack the screen pass depth is normalized into exterior now, before
            // finishPair changes the pack's buffers.
            if (photonFrame) { copy(main, exterior, org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT | org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT); normalizeDepth(exterior, projection); }
        } catch (ReflectiveOperationException | RuntimeException exception) { fail(new RuntimeException(exception)); }
        finally { try { IrisPhotonCompat.finishPair(); } catch (RuntimeException exception) { fail(exception); } finally { main.bindWrite(true); } }
        // A failure during the screen pass puts the saved normal scene back on main.
        if (!available() || !prepared) { copy(normal, main, org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT | org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT); prepared = false; }
    }

    private static void timedWorld(
            LevelRenderer levelRenderer, DeltaTracker deltaTracker, boolean renderBlockOutline,
            Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
            Matrix4f modelView, Matrix4f projection) {
        // Exactly one world render may run per frame; worldCalls is reset to 0 in
        // renderScenesImpl (and by renderPair for its screen pass), so any other second call
        // throws.
        if (worldCalls != 0) throw new IllegalStateException("A second world render is forbidden");
        worldCalls++;
        worldRender.call(levelRenderer, deltaTracker, renderBlockOutline, camera,
                gameRenderer, lightTexture, modelView, projection);
    }

    /**
     * Draws a full-screen quad with colour writes off and drawQuad's depth test set to ALWAYS, so
     * only target's depth buffer can change. The inputs come from the adapter: source and combined
     * depth, scale, jitter at half its value, a LOD flag, and the combined projection terms next
     * to vanilla m22 and m32.
     */
    private static void normalizeDepth(RenderTarget target, Matrix4f projection) throws ReflectiveOperationException {
        if (photonDepth == null) throw new IllegalStateException("Photon depth shader not registered");
        photonDepth.setSampler("SceneDepth", IrisPhotonCompat.sourceDepth());
        photonDepth.setSampler("CombinedDepth", IrisPhotonCompat.combinedDepth());
        photonDepth.safeGetUniform("DepthScale").set(IrisPhotonCompat.scale());
        photonDepth.safeGetUniform("DepthJitter").set(IrisPhotonCompat.jitter().x() / 2.0F,
                IrisPhotonCompat.jitter().y() / 2.0F);
        photonDepth.safeGetUniform("HasLod").set(IrisPhotonCompat.hasLod() ? 1 : 0);
        photonDepth.safeGetUniform("CombinedProjection").set(IrisPhotonCompat.combinedA(), IrisPhotonCompat.combinedB());
        photonDepth.safeGetUniform("VanillaProjection").set(projection.m22(), projection.m32());
        target.bindWrite(true);
        RenderSystem.colorMask(false, false, false, false);
        try { drawQuad(photonDepth); }
        finally { RenderSystem.colorMask(true, true, true, true); Minecraft.getInstance().getMainRenderTarget().bindWrite(true); }
    }

    /**
     * Marks the renderer failed and clears the per-frame flags that would let compose run. It
     * records the failure for recovery and clears the surface cache. The log line and chat message
     * are throttled: with a notice at time 1000, a failure at 1150 stays silent, while one at 1200
     * or at 900 (time went backwards) is reported.
     */
    private static void fail(RuntimeException exception) {
        failed = true;
        prepared = false;
        maskReady = false;
        singlePass = false;
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level the failure is timed at 0.
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        recovery.fail(now, ScreenTopologyCache.version(minecraft.level));
        ScreenSurfaceCache.clear();
        if (lastFailureNotice != Long.MIN_VALUE && now - lastFailureNotice < 200L && now >= lastFailureNotice) return;
        lastFailureNotice = now;
        org.slf4j.LoggerFactory.getLogger("DrateBex").error(
                "Partition rendering frame failed; normal view retained; automatic recovery scheduled", exception);
        net.minecraft.client.player.LocalPlayer player = minecraft.player;
        if (player != null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "显示面渲染暂时中断，正在重新识别座舱并自动恢复；详情见 latest.log。"), false);
        }
    }

    /**
     * Runs only at AFTER_LEVEL, outside the normal pass and shadow passes, and only for a prepared
     * frame.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void compose(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || normalPass || !prepared
                || IrisPhotonCompat.shadowPass()) return;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        try {
            // On a native frame main holds the single clipped scene, which becomes normal; under a
            // shader pack its depth is normalized with the single-scene profile.
            if (nativeFrame) {
                copy(main, normal, org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT | org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT);
                if (photonFrame) {
                    IrisPhotonCompat.singleDepthProfile();
                    normalizeDepth(normal, event.getProjectionMatrix());
                }
            } else {
                // The two-pass screen scene is copied to exterior; under a shader pack only its
                // colour, since its depth is normalized there after the pass.
                copy(main, exterior, org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT | (photonFrame ? 0 : org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT));
            }
            // Builds the mask here only if this frame has not built one yet.
            if (!maskBuilt) buildMask(event.getCamera(), event.getModelViewMatrix(), event.getProjectionMatrix(),
                    event.getPartialTick().getGameTimeDeltaPartialTick(false));
            main.bindWrite(true);
            composite.setSampler("NormalSampler", normal.getColorTextureId());
            // A native frame is one scene, so screen and normal sample the same texture there.
            composite.setSampler("ScreenSampler", (nativeFrame ? normal : exterior).getColorTextureId());
            composite.safeGetUniform("SingleSceneFade").set(singlePass ? 1 : 0);
            composite.setSampler("MaskSampler", mask.getColorTextureId());
            composite.setSampler("NormalDepth", normal.getDepthTextureId());
            composite.setSampler("ScreenDepth", (nativeFrame ? normal : exterior).getDepthTextureId());
            // A legacy fade frame gets neutral settings: brightness and contrast 1, no black lift
            // or tint, no surface effects. Missing brightness and contrast default to 1; the other
            // keys read as 0 when missing.
            CompoundTag filter = ServerRenderState.filter;
            boolean filtered = !legacyFadeFrame;
            composite.safeGetUniform("ColorSettings").set(
                    filtered && filter.contains("brightness") ? filter.getFloat("brightness") : 1.0F,
                    filtered && filter.contains("contrast") ? filter.getFloat("contrast") : 1.0F,
                    filtered ? filter.getFloat("blackLift") : 0.0F,
                    filtered ? filter.getFloat("tintStrength") : 0.0F);
            // Filter strengths are scaled down before upload; for example, pixelStrength 1.0
            // becomes 0.24 and scanlineStrength 1.0 becomes 0.16.
            composite.safeGetUniform("SurfaceSettings").set(
                    filtered ? filter.getFloat("pixelStrength") * 0.24F : 0.0F,
                    filtered ? filter.getFloat("scanlineStrength") * 0.16F : 0.0F,
                    filtered ? filter.getFloat("edgeStrength") * 0.2F : 0.0F, 0.0F);
            // Densities are passed as stored integers, even on legacy frames.
            composite.safeGetUniform("SurfaceDensity").set(filter.getInt("pixelDensity"), filter.getInt("scanlineDensity"));
            drawComposite();
            ScreenWaveOverlay.draw(event);
            // The HUD may clip against this mask only after a non-legacy compose.
            maskReady = !legacyFadeFrame;
            // A successful compose clears the recovery state, so a later failure starts from the
            // beginning.
            recovery.reset();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            fail(new RuntimeException(exception));
            try {
                IrisPhotonCompat.abortPair();
                if (normal != null) copy(normal, main, org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT | org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT);
            } catch (RuntimeException cleanup) {
                exception.addSuppressed(cleanup);
            }
        } finally {
            // Clears the frame flags and restores default depth, cull and colour state, whether
            // the compose succeeded or failed.
            ScreenWaveOverlay.clear();
            prepared = false;
            singlePass = false;
            localFrame = false;
            main.bindWrite(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }

    /**
     * Query 0 means no occlusion query is wrapped around the surfaces.
     */
    private static void buildMask(Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick) {
        buildMask(camera, modelView, projection, partialTick, 0);
    }

    /**
     * Clears the mask to transparent black. Outside the native path it copies in the normal
     * scene's depth so mask surfaces are depth-tested against it. Panel backs and backing surfaces
     * go in first with colour writes off, acting as depth-only occluders, and then the mask
     * surfaces are drawn, inside the ANY_SAMPLES_PASSED query when one is given.
     */
    private static void buildMask(
            Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick, int query) {
        mask.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        RenderSystem.depthMask(true);
        mask.clear(Minecraft.ON_OSX);
        if (!buildingNativeMask) copy(normal, mask, org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT);
        mask.bindWrite(true);
        // Depth clamping makes geometry that crosses the near or far plane clamp rather than clip;
        // the previous setting is put back in finally.
        boolean clamp = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL32.GL_DEPTH_CLAMP);
        org.lwjgl.opengl.GL11.glEnable(org.lwjgl.opengl.GL32.GL_DEPTH_CLAMP);
        try {
            RenderSystem.colorMask(false, false, false, false);
            try {
                PanelBackOcclusion.draw(camera, modelView, projection, partialTick, surfaceMask);
                drawSurfaces(camera, modelView, projection, partialTick, true);
            } finally { RenderSystem.colorMask(true, true, true, true); }
            if (query != 0) org.lwjgl.opengl.GL15.glBeginQuery(org.lwjgl.opengl.GL33.GL_ANY_SAMPLES_PASSED, query);
            try { drawSurfaces(camera, modelView, projection, partialTick, false); }
            finally { if (query != 0) org.lwjgl.opengl.GL15.glEndQuery(org.lwjgl.opengl.GL33.GL_ANY_SAMPLES_PASSED); }
            // maskBuilt is set only when both drawing phases completed.
            maskBuilt = true;
        } finally { if (!clamp) org.lwjgl.opengl.GL11.glDisable(org.lwjgl.opengl.GL32.GL_DEPTH_CLAMP); }
    }

    /**
     * If an ANY_SAMPLES_PASSED query is already active, a second cannot begin, so visibility is
     * assumed. Otherwise the mask is built inside a query and its result is read. A nonzero result
     * means some mask fragment passed the depth test against the normal scene. The mask built here
     * also sets maskBuilt, so compose reuses it.
     */
    private static boolean screenPixelsVisible(
            Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick) {
        if (org.lwjgl.opengl.GL15.glGetQueryi(org.lwjgl.opengl.GL33.GL_ANY_SAMPLES_PASSED,
                org.lwjgl.opengl.GL15.GL_CURRENT_QUERY) != 0) return true;
        if (visibilityQuery == 0) visibilityQuery = org.lwjgl.opengl.GL15.glGenQueries();
        try { buildMask(camera, modelView, projection, partialTick, visibilityQuery); }
        finally {
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
        // Reading GL_QUERY_RESULT waits until the GPU has finished the query.
        return org.lwjgl.opengl.GL15.glGetQueryObjecti(visibilityQuery,
                org.lwjgl.opengl.GL15.GL_QUERY_RESULT) != 0;
    }

    /**
     * For each body, collects one quad per surviving screen face into a buffer in body-local
     * coordinates and draws it with surfaceMask. The occluder variant draws backing surfaces at
     * full opacity with a smaller depth offset. The mask variant applies door and hatch slides and
     * fades.
     */
    private static void drawSurfaces(
            Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick, boolean occluder) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientSubLevel owner = DisplayRenderer.owner();
        Enclosure.Result shape = DisplayRenderer.enclosure();
        if (owner == null || shape == null) return;
        Vec3 camera3D = camera.getPosition();
        if (occluder) ScreenSurfaceCache.refreshBackings();
        else ScreenSurfaceCache.faces();
        for (DisplayRenderer.Body body : occluder ? DisplayRenderer.occlusionBodies() : DisplayRenderer.bodies()) {
            if (body.sub().isRemoved()) continue;
            BlockPos origin = body.origin();
            Matrix4d inverse = body.pose(partialTick);
            // Camera position in the body's local space, for the front-facing test.
            Vector3d eye = ScreenCoordinates.localEye(inverse, new Vector3d(camera3D.x, camera3D.y, camera3D.z));
            // Camera-relative transform: subtract the camera, apply the body pose, then move to
            // the body origin. Vertices therefore stay small numbers relative to the origin.
            Matrix4d local = new Matrix4d().translation(-camera3D.x, -camera3D.y, -camera3D.z)
                    .mul(inverse).translate(origin.getX(), origin.getY(), origin.getZ());
            // One 256 KiB vertex buffer per body, released when the body is done.
            try (ByteBufferBuilder bytes = new ByteBufferBuilder(256 * 1024)) {
                BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.POSITION_TEX_COLOR);
                int faces = 0;
                for (ScreenSurfaceCache.Surface surface : occluder ? ScreenSurfaceCache.backingsForBody(body)
                        : ScreenSurfaceCache.forBody(body)) {
                    BlockPos position = surface.pos();
                    BlockState state = body.level().getBlockState(position);
                    // A surface whose block changed since it was cached is skipped.
                    if (state.getBlock() != surface.state().getBlock()) continue;
                    Direction direction = surface.face();
                    double plane = surface.plane();
                    boolean door = surface.door();
                    boolean hatch = surface.hatch();
                    double offsetX = 0, offsetY = 0, offsetZ = 0;
                    float visibility = 1.0F;
                    // The open fraction is 0 or 1 from the block state, or the sliding animation
                    // value when a sliding door entity is present. Faces at coverage 0.001 or less
                    // are dropped. The rest move outward along the door's facing.
                    if (door) {
                        BlockPos lower = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                                == DoubleBlockHalf.UPPER ? position.below() : position;
                        float open = state.getValue(DoorBlock.OPEN) ? 1.0F : 0.0F;
                        if (body.level().getBlockEntity(lower) instanceof SlidingDoorBlockEntity moving)
                            open = ((DoorAnimationAccessor) moving).omni$animation().getValue(partialTick);
                        visibility = DoorScreenFade.coverage(open);
                        if (visibility <= 0.001F) continue;
                        Direction facing = state.getValue(DoorBlock.FACING);
                        double out = SlidingScreenGeometry.out(open);
                        offsetX = facing.getStepX() * out;
                        offsetZ = facing.getStepZ() * out;
                        if (DrateBex.splitDoor(state)) {
                            offsetY = SlidingScreenGeometry.vertical(open,
                                    state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER);
                        } else {
                            // A sideways door slides to the clockwise side of its facing, reversed
                            // for a left hinge. For example, a door facing north moves east, or
                            // west with a left hinge.
                            Direction movement = facing.getClockWise();
                            if (state.getValue(DoorBlock.HINGE) == DoorHingeSide.LEFT) movement = movement.getOpposite();
                            double amount = SlidingScreenGeometry.horizontal(open);
                            offsetX += movement.getStepX() * amount;
                            offsetZ += movement.getStepZ() * amount;
                        }
                    }
                    // Hatches slide along their facing by HatchSlide.distance of the open
                    // fraction, using the display entity's animation when present.
                    if (hatch) {
                        float open = state.getValue(CockpitTrapdoor.OPEN) ? 1.0F : 0.0F;
                        if (body.level().getBlockEntity(position) instanceof DrateBex.DisplayEntity trapdoor)
                            open = trapdoor.hatchAnimation(partialTick);
                        visibility = DoorScreenFade.coverage(open);
                        if (visibility <= 0.001F) continue;
                        Direction facing = state.getValue(CockpitTrapdoor.FACING);
                        double amount = HatchSlide.distance(open);
                        offsetX = facing.getStepX() * amount;
                        offsetZ = facing.getStepZ() * amount;
                    }
                    // A still body takes the settings and shape at each position; a moving body
                    // uses its own.
                    CabinSettings surfaceSettings = body.moving() == null ? DisplayRenderer.surfaceSettings(position) : body.settings();
                    Enclosure.Result surfaceShape = body.moving() == null ? DisplayRenderer.surfaceShape(position) : body.shape();
                    // Outside the native path the fade is applied here; the native path applies it
                    // below only to quads that nativeMask does not take, so each quad is faded
                    // once.
                    if (!occluder && !buildingNativeMask) visibility *= (float) LargeCabinFade.amount(
                            surfaceSettings.waveBase, surfaceSettings.waveTimes, surfaceSettings.waveTargets,
                            minecraft.level.getGameTime() + partialTick);
                    // The eye is measured against the block after its door or hatch offset.
                    boolean frontFacing = PartitionSurface.frontFacing(direction.get3DDataValue(),
                            eye.x - position.getX() - offsetX, eye.y - position.getY() - offsetY,
                            eye.z - position.getZ() - offsetZ, plane);
                    boolean visiblePower = surfaceSettings != null && ScreenPowerVisibility.active(surfaceSettings.power,
                            surfaceSettings.animating(minecraft.level.getGameTime() + partialTick));
                    if (!ScreenPowerVisibility.emit(occluder, frontFacing, visiblePower, false)) continue;
                    // Occluders write depth only, so their alpha is fixed at full.
                    if (occluder) visibility = 1.0F;
                    // In native mode each emitted surface is recorded with its offsets and faded
                    // visibility for BoundModelPlanes.
                    if (!occluder && buildingNativeMask) BoundModelPlanes.record(body, position, direction, plane,
                            offsetX, offsetY, offsetZ, visibility * (float) LargeCabinFade.amount(
                            surfaceSettings.waveBase, surfaceSettings.waveTimes,
                            surfaceSettings.waveTargets, minecraft.level.getGameTime() + partialTick),
                            camera, modelView, projection, partialTick);
                    // The quad is pushed off its plane along the face normal. With plane p on a
                    // positive axis, a mask quad sits at p+0.003 and an occluder at p+0.0009375;
                    // on a negative axis these offsets are subtracted.
                    double depth = plane + (direction.getAxisDirection() == Direction.AxisDirection.POSITIVE
                            ? 1.0D : -1.0D) * (occluder ? 0.0009375D : 0.003D);
                    // When nativeMask writes its own geometry into the builder, the face is
                    // counted and the plain quad is skipped.
                    if (!occluder && buildingNativeMask && ScreenAnimation.nativeMask(builder, position, direction, depth,
                            position.getX() - origin.getX() + offsetX,
                            position.getY() - origin.getY() + offsetY,
                            position.getZ() - origin.getZ() + offsetZ, visibility,
                            surfaceSettings, surfaceShape, body.level(),
                            minecraft.level.getGameTime() + partialTick, body::inward)) { faces++; continue; }
                    if (!occluder && buildingNativeMask) visibility *= (float) LargeCabinFade.amount(
                            surfaceSettings.waveBase, surfaceSettings.waveTimes, surfaceSettings.waveTargets,
                            minecraft.level.getGameTime() + partialTick);
                    // Four corners in UV order around the quad. Alpha is the rounded visibility,
                    // so 0.5 gives 128.
                    for (double[] uv : new double[][] { {0, 0}, {1, 0}, {1, 1}, {0, 1} }) {
                        double[] point = PartitionSurface.point(direction.get3DDataValue(), uv[0], uv[1], depth);
                        builder.addVertex((float) (position.getX() - origin.getX() + point[0] + offsetX),
                                        (float) (position.getY() - origin.getY() + point[1] + offsetY),
                                        (float) (position.getZ() - origin.getZ() + point[2] + offsetZ))
                                .setUv((float) uv[0], (float) uv[1])
                                .setColor(255, 255, 255, Math.round(255.0F * visibility));
                    }
                    faces++;
                }
                // Bodies with no faces skip all GL work.
                if (faces == 0) continue;
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
                RenderSystem.depthMask(true);
                // Blending is off so alpha is written unchanged, and culling is off so quads of
                // either winding draw.
                RenderSystem.disableBlend();
                RenderSystem.disableCull();
                RenderSystem.setShaderColor(1, 1, 1, 1);
                try (VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
                    buffer.bind();
                    buffer.upload(builder.buildOrThrow());
                    // Vertices are body-local, so the camera-relative body transform is applied
                    // after modelView.
                    buffer.drawWithShader(new Matrix4f(modelView).mul(new Matrix4f(local)), projection, surfaceMask);
                } finally {
                    VertexBuffer.unbind();
                    RenderSystem.depthMask(true);
                }
            }
        }
    }

    private static void drawComposite() { drawQuad(composite); }

    /**
     * Fills the screen with a quad in clip space using identity matrices. Depth func ALWAYS with
     * writes on lets the shader's output replace every pixel, including depth.
     */
    private static void drawQuad(ShaderInstance shader) {
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_ALWAYS);
        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        try (PlainSamplerScope restore = new PlainSamplerScope(5);
             ByteBufferBuilder bytes = new ByteBufferBuilder(256);
             VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            builder.addVertex(-1, -1, 0).setUv(0, 0);
            builder.addVertex(1, -1, 0).setUv(1, 0);
            builder.addVertex(1, 1, 0).setUv(1, 1);
            builder.addVertex(-1, 1, 0).setUv(0, 1);
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
            buffer.drawWithShader(new Matrix4f(), new Matrix4f(), shader);
        } finally { VertexBuffer.unbind(); }
    }

    /**
     * Mod-bus subscriber: every shader reload re-runs register, and the callbacks refill the
     * static shader fields.
     */
    @EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) throws IOException {
            // Native clip programs are reset before this reload's shaders are registered.
            NativeClipRuntime.resetPrograms();
            ScreenWaveOverlay.register(event);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("omni_display", "screen_surface_mask"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), value -> surfaceMask = value);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("omni_display", "screen_hud_texture"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), value -> hudTexture = value);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("omni_display", "screen_hud"),
                    DefaultVertexFormat.POSITION_COLOR), value -> {
                hudClip = value;
                // A reloaded HUD clip shader needs its mask bindings redone, so the mask counts as
                // not ready.
                maskReady = false;
            });
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("omni_display", "partition_composite"),
                    DefaultVertexFormat.POSITION_TEX), value -> {
                composite = value;
                // A fresh composite shader clears the failure flag and resets the adapter, so a
                // resource reload gives a failed renderer another try.
                failed = false;
                IrisPhotonCompat.reset();
            });
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("omni_display", "partition_photon_depth"),
                    DefaultVertexFormat.POSITION_TEX), value -> photonDepth = value);
        }
    }
}
