/*
 * Renders a split view when the server-enabled partition mode or a legacy large-cabin fade is
 * active: the level is drawn once as the normal view and, if screen surfaces can be seen, a second
 * time for the screen scene. At the AFTER_LEVEL stage both images are blended using a mask built
 * from the screen surfaces. A closed cabin with every wall a screen and every door shut, or a
 * legacy fade frame, is drawn in one pass that compose then copies into both targets. All state is
 * static and shared by the tick handler, renderScenes, compose and the HUD accessors. Any frame
 * failure falls back to the normal view and marks the renderer failed until the tick handler's
 * recovery check allows another try.
 */
package dev.dratebex.client;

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
import dev.dratebex.region.LargeCabinFade;
import dev.dratebex.region.LargeFadeRenderRules;
import dev.dratebex.region.PartitionSurface;
import dev.dratebex.region.RenderRecovery;
import dev.dratebex.region.ScreenCoordinates;
import dev.dratebex.region.SlidingScreenGeometry;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class PartitionRenderer {
    /**
     * Toggle key, default F8; tick drains its clicks and opens the settings screen only when no
     * other screen is open.
     */
    private static final KeyMapping TOGGLE =
            new KeyMapping("key.omni_display.partition", GLFW.GLFW_KEY_F8, "key.categories.omni_display");
    /**
     * normalPass is set only while the first level render of a paired frame runs; prepared tells
     * compose that the targets hold a frame to blend; failed disables splitting until tick, a
     * shader reload or recovery clears it; lastMode holds enabled() from the previous tick.
     */
    private static boolean normalPass, prepared, failed, lastMode;
    /**
     * singlePass means compose takes both scenes from one render; invisibleFrame marks a frame
     * whose screen pixels were culled or occluded; legacyFadeFrame marks a single pass caused by
     * the legacy fade, which neutralises the colour settings.
     */
    private static boolean singlePass, invisibleFrame, legacyFadeFrame;
    /**
     * Assigned by the Shaders callbacks when shaders load and null before then; available()
     * requires composite and surfaceMask.
     */
    private static ShaderInstance composite, photonDepth, hudClip, hudTexture, surfaceMask;
    /**
     * True only after a compose that was not a legacy fade frame succeeds; renderScenes clears it
     * at the start of each frame so the HUD never clips against an old mask.
     */
    private static boolean maskReady;
    /**
     * Lets compose skip rebuilding a mask that screenPixelsVisible already built this frame.
     */
    private static boolean maskBuilt;
    /**
     * OpenGL query id, 0 when none exists; created on first use and deleted in release.
     */
    private static int visibilityQuery;
    private static final RenderRecovery recovery = new RenderRecovery();
    /**
     * Game tick of the last logged failure, used to limit log and chat notices to one per 200
     * ticks.
     */
    private static long lastFailureNotice = Long.MIN_VALUE;
    private static boolean photonFrame;
    /**
     * Offscreen copies sized like the main target: the normal view, the screen scene, and the
     * surface coverage mask.
     */
    private static RenderTarget normal, exterior, mask;
    private static ClientLevel world;
    /**
     * Cache keys for closedCabin's wall scan; the scan reruns when the level, enclosure or
     * topology version changes, or when game time falls below the tick of the last scan.
     */
    private static Object checkedWorld, checkedShape;
    private static long checkedTick = Long.MIN_VALUE, checkedVersion = -1;
    private static boolean closedShell;
    private static List<BlockPos> animatedDoors = List.of();

    /**
     * Decides whether the single-pass path can be used: one stationary body, an enclosure that
     * AdaptiveRenderRules allows as a single scene, a wall shell that passes the cached scan, and
     * every door in it still closed at this partial tick.
     */
    private static boolean closedCabin(float partialTick) {
        Enclosure.Result boundary = DisplayRenderer.enclosure();
        Minecraft minecraft = Minecraft.getInstance();
        if (DisplayRenderer.bodies().size() != 1 || DisplayRenderer.bodies().get(0).moving() != null || boundary == null
                || !AdaptiveRenderRules.singleScene(boundary.open(), DisplayRenderer.viewActive())) {
            return false;
        }
        // Only the shell scan is cached; door animation changes every frame, so it is checked on
        // every call.
        long gameTime = minecraft.level.getGameTime();
        long topology = ScreenTopologyCache.version(minecraft.level);
        if (checkedWorld != minecraft.level || !Objects.equals(checkedShape, boundary) || gameTime < checkedTick || checkedVersion != topology) {
            checkedWorld = minecraft.level;
            checkedShape = boundary;
            checkedTick = gameTime;
            checkedVersion = topology;
            // Starts as closed; the first failing wall cell clears it and ends the scan.
            closedShell = true;
            Set<BlockPos> doors = new HashSet<>();
            for (Enclosure.Cell cell : boundary.walls()) {
                BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
                if (!minecraft.level.hasChunkAt(pos) || !ScreenFaces.isScreen(minecraft.level, pos)) {
                    closedShell = false;
                    break;
                }
                BlockState state = minecraft.level.getBlockState(pos);
                if (DrateBex.isDoor(state)) {
                    if (state.getValue(DoorBlock.OPEN)) {
                        closedShell = false;
                        break;
                    }
                    // Both halves map to the lower position so each two-block door is stored once;
                    // an upper half at y=65 and a lower half at y=64 both add y=64.
                    doors.add(state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                            == DoubleBlockHalf.UPPER ? pos.below() : pos);
                }
                if (state.is(DrateBex.TRAPDOOR.get())
                        && state.getValue(CockpitTrapdoor.OPEN)) {
                    closedShell = false;
                    break;
                }
                // Each face of the wall that touches an interior cell must be able to carry a
                // screen, otherwise the inside would see through a gap.
                for (Direction direction : Direction.values()) {
                    BlockPos next = pos.relative(direction);
                    if (boundary.interior().contains(new Enclosure.Cell(next.getX(), next.getY(), next.getZ()))
                            && !ScreenFaces.supportsFace(minecraft.level, pos, direction)) {
                        closedShell = false;
                        break;
                    }
                }
                // The break inside the direction loop only leaves that loop, so this carries it
                // out of the wall loop.
                if (!closedShell) break;
            }
            animatedDoors = List.copyOf(doors);
        }
        if (!closedShell) return false;
        // A listed door that has no sliding-door block entity, or whose animation is not yet
        // closed, forces the paired path.
        for (BlockPos pos : animatedDoors) {
            if (minecraft.level.getBlockEntity(pos) instanceof SlidingDoorBlockEntity door) {
                if (!AdaptiveRenderRules.doorClosed(false, ((DoorAnimationAccessor) door).omni$animation().getValue(partialTick)))
                    return false;
            }
            else return false;
        }
        return true;
    }

    /**
     * Adds the toggle key to the key registration event.
     */
    public static void registerKeys(RegisterKeyMappingsEvent event) { event.register(TOGGLE); }

    /**
     * Runs after each client tick: a change of mode or level frees the GPU targets and clears the
     * failure so the next frame rebuilds from scratch. A level change also resets the notice
     * throttle. While failed, recovery.retry judges from game time and topology version whether to
     * try again, and a retry also invalidates DisplayRenderer.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (lastMode != enabled()) {
            release(); failed = false; recovery.reset(); lastMode = enabled();
        }
        if (world != minecraft.level) {
            release(); failed = false; recovery.reset(); lastFailureNotice = Long.MIN_VALUE; world = minecraft.level;
        }
        if (failed && world != null && recovery.retry(world.getGameTime(), ScreenTopologyCache.version(world))) {
            release(); failed = false; DisplayRenderer.invalidate();
        }
        // Every queued click is consumed, so presses made while a screen is open do not open it
        // later.
        while (TOGGLE.consumeClick()) {
            if (minecraft.screen == null) minecraft.setScreen(new ModSettingsScreen(null));
        }
    }

    /**
     * Frees the query and all three targets, clears per-frame flags and the closedCabin cache, and
     * resets the shader adapter; every step tolerates resources that were never created.
     */
    private static void release() {
        if (visibilityQuery != 0) { GL15.glDeleteQueries(visibilityQuery); visibilityQuery = 0; }
        maskBuilt = false; legacyFadeFrame = false; invisibleFrame = false;
        checkedShape = null; checkedWorld = null; checkedTick = Long.MIN_VALUE; animatedDoors = List.of(); maskReady = false;
        for (RenderTarget target : new RenderTarget[]{normal, exterior, mask})
            if (target != null) target.destroyBuffers();
        mask = exterior = normal = null; prepared = false; IrisPhotonCompat.reset();
    }

    /**
     * Creates the targets on first use and recreates them when the main target changes size or
     * stencil use; a resize from 1920x1080 to 1280x720 goes through release and builds three new
     * 1280x720 targets.
     */
    private static void targets(RenderTarget main) {
        if (normal != null && (normal.width != main.width || normal.height != main.height || normal.isStencilEnabled() != main.isStencilEnabled())) release();
        if (normal != null) return;
        normal = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        exterior = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        mask = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        // The mask's colour texture is reallocated as half-float RGBA, so the coverage it stores
        // is not limited to 8-bit steps.
        RenderSystem.bindTexture(mask.getColorTextureId());
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, main.width, main.height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
        // Nearest filtering keeps composite samples aligned to exact pixels, and stencil matches
        // main so the size and stencil check above stays stable.
        for (RenderTarget target : new RenderTarget[]{normal, exterior, mask}) {
            target.setFilterMode(GL11.GL_NEAREST);
            if (main.isStencilEnabled()) target.enableStencil();
        }
    }

    /**
     * Blits the full source rectangle into the full destination; nearest filtering is required by
     * OpenGL when depth is in the bit mask. The main target is bound again afterwards, so callers
     * always go back to drawing on main.
     */
    private static void copy(RenderTarget source, RenderTarget dst, int bits) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, dst.frameBufferId);
        GL30.glBlitFramebuffer(0, 0, source.width, source.height, 0, 0, dst.width, dst.height, bits, GL11.GL_NEAREST);
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
    }

    public static void renderScenes(LevelRenderer renderer, DeltaTracker delta, boolean outline, Camera camera, GameRenderer game, LightTexture light, Matrix4f modelView, Matrix4f projection) {
        // Per-frame flags are reset before any early return, so the HUD accessors and compose
        // never see state left from the previous frame.
        legacyFadeFrame = false; invisibleFrame = false;
        maskBuilt = false;
        CabinInstruments.beginScene(); maskReady = false;
        IrisPhotonCompat.refresh(); prepared = false; photonFrame = false; singlePass = false;
        // If the shader adapter is on but no longer allowed, the frame counts as a failure so
        // recovery is scheduled.
        if (enabled() && !failed && IrisPhotonCompat.enabled() && !IrisPhotonCompat.allowed())
            fail(new IllegalStateException("Shader adapter interrupted; scheduling cockpit recovery"));
        boolean legacyFade = LargeFadeRenderRules.legacyFrame(enabled(), DisplayRenderer.active(), LargeCabinFade.enabled(DisplayRenderer.enclosure()),
                DisplayRenderer.settings() != null && DisplayRenderer.settings().animating(Minecraft.getInstance().level.getGameTime() + delta.getGameTimeDeltaPartialTick(false)));
        // Plain path: one ordinary render with prepared false, so compose leaves the image alone.
        if ((!enabled() && !legacyFade) || !available() || !DisplayRenderer.active()) { IrisPhotonCompat.idle(); timedWorld(renderer, delta, outline, camera, game, light, modelView, projection); return; }
        boolean visible;
        // Cheap cull first; if no screen surface can be in view, the frame is drawn once as the
        // normal view.
        try { visible = ScreenSurfaceCache.potentiallyVisible(camera, modelView, projection); }
        catch (RuntimeException failure) { fail(failure); IrisPhotonCompat.abortPair(); IrisPhotonCompat.idle(); timedWorld(renderer, delta, outline, camera, game, light, modelView, projection); return; }
        // invisibleFrame makes normalPass() report true during this render and hides the HUD.
        if (!visible) { invisibleFrame = true; IrisPhotonCompat.beginNormalScene(); timedWorld(renderer, delta, outline, camera, game, light, modelView, projection); return; }
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        boolean closed;
        try { closed = closedCabin(delta.getGameTimeDeltaPartialTick(false)); }
        catch (RuntimeException failure) { fail(failure); IrisPhotonCompat.idle(); timedWorld(renderer, delta, outline, camera, game, light, modelView, projection); return; }
        // Single pass: one render, and compose later copies main into both normal and exterior. If
        // setup throws, fail clears prepared so the render below is a plain one.
        if (closed || legacyFade) {
            try {
                IrisPhotonCompat.beginSingleScene(); targets(main); legacyFadeFrame = legacyFade; photonFrame = IrisPhotonCompat.enabled(); singlePass = true; prepared = true;
            } catch (RuntimeException failure) { fail(failure); main.bindWrite(true); }
            // Flags are cleared before rethrowing so compose cannot blend a frame that did not
            // finish.
            try { timedWorld(renderer, delta, outline, camera, game, light, modelView, projection); }
            catch (RuntimeException failure) { singlePass = false; prepared = false; throw failure; }
            return;
        }
        // Paired path setup; a failure here makes available() false, and the check below falls
        // back to one plain render.
        try { targets(main); main.bindWrite(true); IrisPhotonCompat.beginPair(); }
        catch (RuntimeException failure) { fail(failure); main.bindWrite(true); }
        if (!available()) { timedWorld(renderer, delta, outline, camera, game, light, modelView, projection); return; }
        // First pass draws the normal view; copies of the matrices are passed so the second pass
        // starts from the same values even if this render changes them.
        normalPass = true;
        try { timedWorld(renderer, delta, outline, camera, game, light, new Matrix4f(modelView), new Matrix4f(projection)); }
        finally { normalPass = false; }
        // If the adapter cannot finish the normal pass, the pair is abandoned and main keeps the
        // normal view, with prepared still false.
        if (!IrisPhotonCompat.finishNormal()) { IrisPhotonCompat.abortPair(); return; }
        try {
            // The normal view's colour and depth are saved before main is cleared for the second
            // pass; with the shader adapter its depth is converted as well.
            copy(main, normal, GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            photonFrame = IrisPhotonCompat.enabled();
            if (photonFrame) normalizeDepth(normal, projection);
            // Builds the mask under an occlusion query; if no screen fragment passes the depth
            // test against the normal view, the second render is skipped and main already holds
            // the final image.
            if (!screenPixelsVisible(camera, modelView, projection, delta.getGameTimeDeltaPartialTick(false))) {
                IrisPhotonCompat.abortPair(); invisibleFrame = true; prepared = false; maskReady = false; return;
            }
            // prepared is set only now, after the normal view is saved and main cleared, so
            // compose can blend this frame.
            main.clear(Minecraft.ON_OSX); main.bindWrite(true); prepared = true;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            IrisPhotonCompat.abortPair(); fail(new RuntimeException(failure)); main.bindWrite(true); return;
        }
        IrisPhotonCompat.beginScreen(); CabinInstruments.beginScene();
        try {
            timedWorld(renderer, delta, outline, camera, game, light, new Matrix4f(modelView), new Matrix4f(projection));
            // With the shader adapter, exterior gets this pass's colour and converted depth here;
            // compose then blits colour only, so this depth is kept.
            if (photonFrame) { copy(main, exterior, GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT); normalizeDepth(exterior, projection); }
        } catch (ReflectiveOperationException | RuntimeException failure) { fail(new RuntimeException(failure)); }
        finally { try { IrisPhotonCompat.finishPair(); } catch (RuntimeException failure) { fail(failure); } finally { main.bindWrite(true); } }
        // If the second pass failed, the saved normal view is copied back into main so the frame
        // still shows the world.
        if (!available() || !prepared) { copy(normal, main, GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT); prepared = false; }
    }

    private static void timedWorld(LevelRenderer renderer, DeltaTracker delta, boolean outline, Camera camera, GameRenderer game, LightTexture light, Matrix4f modelView, Matrix4f projection) {
        renderer.renderLevel(delta, outline, camera, game, light, modelView, projection);
    }

    /**
     * Writes converted depth into the target by drawing a full-screen quad with colour writes off;
     * drawQuad's depth settings let every fragment write depth. The uniforms come from the
     * adapter's depth textures and projection terms, and the vanilla projection's m22 and m32
     * entries are added. A missing shader throws, and callers turn that into a frame failure.
     */
    private static void normalizeDepth(RenderTarget target, Matrix4f projection) throws ReflectiveOperationException {
        if (photonDepth == null) throw new IllegalStateException("Photon depth shader not registered");
        photonDepth.setSampler("SceneDepth", IrisPhotonCompat.sourceDepth());
        photonDepth.setSampler("CombinedDepth", IrisPhotonCompat.combinedDepth());
        photonDepth.safeGetUniform("DepthScale").set(IrisPhotonCompat.scale());
        photonDepth.safeGetUniform("DepthJitter").set(IrisPhotonCompat.jitter().x() / 2, IrisPhotonCompat.jitter().y() / 2);
        photonDepth.safeGetUniform("HasLod").set(IrisPhotonCompat.hasLod() ? 1 : 0);
        photonDepth.safeGetUniform("CombinedProjection").set(IrisPhotonCompat.combinedA(), IrisPhotonCompat.combinedB());
        photonDepth.safeGetUniform("VanillaProjection").set(projection.m22(), projection.m32());

        target.bindWrite(true);
        RenderSystem.colorMask(false, false, false, false);
        try { drawQuad(photonDepth); }
        finally { RenderSystem.colorMask(true, true, true, true); Minecraft.getInstance().getMainRenderTarget().bindWrite(true); }
    }
    /**
     * Marks the renderer failed and clears frame flags so compose and the HUD skip. It records
     * tick and topology version with recovery for the tick handler's retry, and clears the surface
     * cache. A level of null uses tick 0.
     */
    private static void fail(RuntimeException failure) {
        failed = true; prepared = false; maskReady = false; singlePass = false;
        Minecraft minecraft = Minecraft.getInstance();
        long tick = minecraft.level == null ? 0 : minecraft.level.getGameTime();
        recovery.fail(tick, ScreenTopologyCache.version(minecraft.level));
        ScreenSurfaceCache.clear();
        // Notices are throttled: with the last one at tick 1000, a failure at 1150 is not reported
        // but one at 1200 is; a tick below the last notice, as after a time reset, is always
        // reported.
        if (lastFailureNotice == Long.MIN_VALUE || tick - lastFailureNotice >= 200 || tick < lastFailureNotice) {
            lastFailureNotice = tick;
            LoggerFactory.getLogger("DrateBex")
                    .error("Partition rendering frame failed; normal view retained; automatic recovery scheduled", failure);
            LocalPlayer player = minecraft.player;
            // Also shows a chat message to the local player when one exists.
            if (player != null) player.displayClientMessage(Component.literal("显示面渲染暂时中断，正在重新识别座舱并自动恢复；详情见 latest.log。"), false);
        }
    }

    /**
     * Blends the two scenes once per frame; it does nothing during the normal pass or when
     * renderScenes did not prepare a frame.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void compose(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || normalPass || !prepared) return;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        try {
            // The one render serves as both images: main is copied into normal, its depth
            // converted when the adapter is on, and normal duplicated into exterior.
            if (singlePass) {
                copy(main, normal, GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                if (photonFrame) { IrisPhotonCompat.singleDepthProfile(); normalizeDepth(normal, event.getProjectionMatrix()); }
                copy(normal, exterior, GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            } else {
                // With the adapter, both bits are the colour bit, so only colour is copied and
                // exterior keeps the converted depth written in renderScenes; otherwise colour and
                // depth are copied.
                copy(main, exterior, GL11.GL_COLOR_BUFFER_BIT | (photonFrame ? GL11.GL_COLOR_BUFFER_BIT : GL11.GL_DEPTH_BUFFER_BIT));
            }
            // The paired path already built the mask while testing visibility; the single pass
            // builds it here.
            if (!maskBuilt)
                buildMask(event.getCamera(), event.getModelViewMatrix(), event.getProjectionMatrix(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
            main.bindWrite(true);
            composite.setSampler("NormalSampler", normal.getColorTextureId());
            composite.setSampler("ScreenSampler", exterior.getColorTextureId());
            composite.safeGetUniform("SingleSceneFade").set(singlePass ? 1 : 0);
            composite.setSampler("MaskSampler", mask.getColorTextureId());
            composite.setSampler("NormalDepth", normal.getDepthTextureId());
            composite.setSampler("ScreenDepth", exterior.getDepthTextureId());
            // Brightness and contrast default to 1 when absent; the other keys use getFloat and
            // getInt, which return 0 for missing keys. Legacy fade frames use neutral values: 1,
            // 1, 0, 0 and no surface effects.
            CompoundTag settings = ServerRenderState.filter;
            boolean preserveVanilla = !legacyFadeFrame;
            composite.safeGetUniform("ColorSettings").set(
                    preserveVanilla && settings.contains("brightness") ? settings.getFloat("brightness") : 1.0F,
                    preserveVanilla && settings.contains("contrast") ? settings.getFloat("contrast") : 1.0F,
                    preserveVanilla ? settings.getFloat("blackLift") : 0.0F,
                    preserveVanilla ? settings.getFloat("tintStrength") : 0.0F);
            // Strengths are scaled down before use; a pixelStrength of 1.0 gives 0.24, scanline
            // 0.16 and edge 0.20.
            composite.safeGetUniform("SurfaceSettings").set(preserveVanilla ? settings.getFloat("pixelStrength") * 0.24F : 0,
                    preserveVanilla ? settings.getFloat("scanlineStrength") * 0.16F : 0,
                    preserveVanilla ? settings.getFloat("edgeStrength") * 0.20F : 0, 0);
            // Densities are passed unscaled even on legacy fade frames.
            composite.safeGetUniform("SurfaceDensity").set(settings.getInt("pixelDensity"), settings.getInt("scanlineDensity"));
            drawComposite();
            // The mask is offered to HUD shaders only for real partition frames, not for legacy
            // fade frames.
            maskReady = !legacyFadeFrame;
            // A successful blend resets the recovery state.
            recovery.reset();
        }
        catch (ReflectiveOperationException | RuntimeException failure) {
            fail(new RuntimeException(failure));
            // Restores the saved normal view into main; a second failure here is attached to the
            // first instead of replacing it.
            try { IrisPhotonCompat.abortPair(); if (normal != null) copy(normal, main, GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT); }
            catch (RuntimeException abortFailure) { failure.addSuppressed(abortFailure); }
        }
        finally {
            // Always clears the frame flags so a later event cannot blend again, and restores the
            // depth, cull and colour state that drawQuad changes.
            prepared = false; singlePass = false; main.bindWrite(true); RenderSystem.enableDepthTest(); RenderSystem.depthFunc(GL11.GL_LEQUAL); RenderSystem.depthMask(true); RenderSystem.enableCull();
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
    }

    /**
     * Builds the mask without an occlusion query.
     */
    private static void buildMask(Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick) {
        buildMask(camera, modelView, projection, partialTick, 0);
    }

    /**
     * Clears the mask to transparent and copies in the normal view's depth, so screen surfaces are
     * tested against the normal scene. Depth clamping stops near and far clipping from cutting the
     * surfaces, and it is turned off again only if it was off before. The first draw writes depth
     * only, from panel backs and back-facing backings, so screens hidden behind them fail the
     * depth test. The second draw writes coverage into colour, counted by the query when one is
     * given.
     */
    private static void buildMask(Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick, int query) {
        mask.setClearColor(0, 0, 0, 0);
        mask.clear(Minecraft.ON_OSX);
        copy(normal, mask, GL11.GL_DEPTH_BUFFER_BIT);
        mask.bindWrite(true); boolean depthClamp = GL11.glIsEnabled(GL32.GL_DEPTH_CLAMP);
        GL11.glEnable(GL32.GL_DEPTH_CLAMP);
        try {
            RenderSystem.colorMask(false, false, false, false);
            try {
                PanelBackOcclusion.draw(camera, modelView, projection, partialTick, surfaceMask);
                drawSurfaces(camera, modelView, projection, partialTick, true);
            } finally { RenderSystem.colorMask(true, true, true, true); }
            if (query != 0) GL15.glBeginQuery(GL33.GL_ANY_SAMPLES_PASSED, query);
            try { drawSurfaces(camera, modelView, projection, partialTick, false); }
            finally { if (query != 0) GL15.glEndQuery(GL33.GL_ANY_SAMPLES_PASSED); }
            // Set only when both draws finish; an exception leaves it false.
            maskBuilt = true;
        }
        finally { if (!depthClamp) GL11.glDisable(GL32.GL_DEPTH_CLAMP); }
    }

    /**
     * OpenGL does not allow a second active query of this type, so when one is already running the
     * screen is assumed visible. Otherwise the mask is built under the query and the render state
     * is restored. Reading GL_QUERY_RESULT waits for the GPU; any passing sample means a screen
     * pixel is visible.
     */
    private static boolean screenPixelsVisible(Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick) {
        if (GL15.glGetQueryi(GL33.GL_ANY_SAMPLES_PASSED, GL15.GL_CURRENT_QUERY) != 0) return true;
        if (visibilityQuery == 0) visibilityQuery = GL15.glGenQueries();
        try { buildMask(camera, modelView, projection, partialTick, visibilityQuery); }
        finally {
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
            RenderSystem.enableDepthTest(); RenderSystem.depthFunc(GL11.GL_LEQUAL); RenderSystem.depthMask(true);
            RenderSystem.enableCull(); RenderSystem.setShaderColor(1, 1, 1, 1);
        }
        return GL15.glGetQueryObjecti(visibilityQuery, GL15.GL_QUERY_RESULT) != 0;
    }

    // With mask set, back-facing backings are drawn (depth written); otherwise
    // front-facing surfaces are drawn with door and fade coverage in alpha.
    private static void drawSurfaces(Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick, boolean mask) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientSubLevel owner = DisplayRenderer.owner(); Enclosure.Result enclosure = DisplayRenderer.enclosure();
        // Nothing is drawn without an owning sub-level and an enclosure.
        if (owner == null || enclosure == null) return; Vec3 cameraPos = camera.getPosition();
        if (mask) ScreenSurfaceCache.refreshBackings(); else ScreenSurfaceCache.faces();
        for (DisplayRenderer.Body body : mask ? DisplayRenderer.occlusionBodies() : DisplayRenderer.bodies()) {
            // Removed bodies are skipped; the pose is taken at this partial tick so surfaces
            // follow the moving body.
            if (body.sub().isRemoved()) continue; BlockPos origin = body.origin(); Matrix4d pose = body.pose(partialTick);
            // The eye in body-local block coordinates drives the front-facing test below.
            Vector3d localEye = ScreenCoordinates.localEye(pose, new Vector3d(cameraPos.x, cameraPos.y, cameraPos.z));
            // Vertices are built relative to the body origin, with the camera offset applied in
            // double precision, so float values stay small; a block at x=10005 with origin 10000
            // becomes x=5.
            Matrix4d model = new Matrix4d().translation(-cameraPos.x, -cameraPos.y, -cameraPos.z)
                    .mul(pose).translate(origin.getX(), origin.getY(), origin.getZ());
            // One vertex buffer per body, starting at 262,144 bytes, drawn only if at least one
            // quad was added.
            try (ByteBufferBuilder builder = new ByteBufferBuilder(262_144)) {
                BufferBuilder quads = new BufferBuilder(builder, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                int emitted = 0;
                for (ScreenSurfaceCache.Surface surface : mask ? ScreenSurfaceCache.backingsForBody(body)
                        : ScreenSurfaceCache.forBody(body)) {
                    BlockPos pos = surface.pos(); BlockState state = body.level().getBlockState(pos);
                    // Cached entries whose block has since changed are skipped.
                    if (state.getBlock() != surface.state().getBlock()) continue;
                    Direction face = surface.face(); double plane = surface.plane();
                    boolean door = surface.door(), trapdoor = surface.hatch();
                    double lx = 0, ly = 0, lz = 0; float coverage = 1F;
                    // Door surfaces follow the door: the open amount starts as 0 or 1 from the
                    // block state and is replaced by the sliding animation value when the lower
                    // half has one. Coverage comes from DoorScreenFade, and near-zero coverage
                    // skips the surface.
                    if (door) {
                        BlockPos lower = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                                == DoubleBlockHalf.UPPER
                                ? pos.below() : pos;
                        float open = state.getValue(DoorBlock.OPEN) ? 1F : 0F;
                        if (body.level().getBlockEntity(lower) instanceof SlidingDoorBlockEntity sliding)
                            open = ((DoorAnimationAccessor) sliding).omni$animation().getValue(partialTick);
                        coverage = DoorScreenFade.coverage(open); if (coverage <= 0.001F) continue;
                        Direction directionFacing = state.getValue(DoorBlock.FACING);
                        double outward = SlidingScreenGeometry.out(open);
                        // The surface moves outward along the door's facing, then vertically for
                        // split doors or sideways for others, with the side flipped for left
                        // hinges.
                        lx = directionFacing.getStepX() * outward; lz = directionFacing.getStepZ() * outward;
                        if (DrateBex.splitDoor(state)) ly = SlidingScreenGeometry
                                .vertical(open, state.getValue(DoorBlock.HALF)
                                        == DoubleBlockHalf.UPPER);
                        else {
                            Direction sideways = directionFacing.getClockWise();
                            if (state.getValue(DoorBlock.HINGE)
                                    == DoorHingeSide.LEFT)
                                sideways = sideways.getOpposite();
                            double moving = SlidingScreenGeometry.horizontal(open);
                            lx += sideways.getStepX() * moving; lz += sideways.getStepZ() * moving;
                        }
                    }
                    // Open trapdoors contribute no surface.
                    if (trapdoor && state.getValue(CockpitTrapdoor.OPEN)) continue;
                    // Stationary bodies use the settings and shape at each position; a moving body
                    // uses its own.
                    CabinSettings surfaceSettings = body.moving() == null
                            ? DisplayRenderer.surfaceSettings(pos) : body.settings();
                    Enclosure.Result faceShape = body.moving() == null
                            ? DisplayRenderer.surfaceShape(pos) : body.shape();
                    // The large-cabin fade only affects the visible pass; door coverage 0.8 times
                    // a fade of 0.5 gives 0.4, which becomes alpha round(102.0) = 102.
                    if (!mask && LargeCabinFade.enabled(faceShape)) {
                        double amount = LargeCabinFade.amount(surfaceSettings.waveBase,
                                surfaceSettings.waveTimes, surfaceSettings.waveTargets,
                                minecraft.level.getGameTime() + partialTick);
                        coverage *= (float) amount;
                    }
                    // The door offset is subtracted from the eye so a sliding door is tested where
                    // it is drawn.
                    boolean front = PartitionSurface.frontFacing(face.get3DDataValue(), localEye.x - pos.getX() - lx,
                            localEye.y - pos.getY() - ly, localEye.z - pos.getZ() - lz, plane);
                    // Backings keep only back-facing surfaces at full coverage; the visible pass keeps front-facing ones.
                    if (mask) { if (front) continue; coverage = 1F; } else if (!front) continue;
                    // Pushes the quad off the block plane along the face normal; a positive-facing
                    // visible surface at plane 1.0 is drawn at 1.003, and a backing at 1.0009375.
                    double finish = plane + (face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1)
                            * (mask ? 0.0009375D : 0.0030D);
                    for (double[] uv : new double[][]{{0,0},{1,0},{1,1},{0,1}}) {
                        double[] local = PartitionSurface.point(face.get3DDataValue(), uv[0], uv[1], finish);
                        quads.addVertex((float) (pos.getX() - origin.getX() + local[0] + lx),
                                (float) (pos.getY() - origin.getY() + local[1] + ly),
                                (float) (pos.getZ() - origin.getZ() + local[2] + lz))
                                .setUv((float) uv[0], (float) uv[1])
                                .setColor(255, 255, 255, Math.round(255 * coverage));
                    }
                    emitted++;
                }
                if (emitted == 0) continue;
                RenderSystem.enableDepthTest();
                // Backings write depth so they can hide screens; the visible pass only tests
                // depth, and with blending off its alpha goes into the mask unchanged.
                RenderSystem.depthFunc(GL11.GL_LEQUAL); RenderSystem.depthMask(mask);
                RenderSystem.disableBlend(); RenderSystem.disableCull();
                RenderSystem.setShaderColor(1, 1, 1, 1);
                try (VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
                    buffer.bind(); buffer.upload(quads.buildOrThrow());
                    // The camera-relative model matrix is applied after modelView.
                    buffer.drawWithShader(new Matrix4f(modelView).mul(new Matrix4f(model)), projection, surfaceMask);
                } finally { VertexBuffer.unbind(); RenderSystem.depthMask(true); }
            }
        }
    }

    /**
     * Draws the composite shader over the whole bound target.
     */
    private static void drawComposite() { drawQuad(composite); }

    /**
     * Draws a full-screen quad straight in clip space with identity matrices. Depth test ALWAYS
     * with writes on lets every fragment through and write depth, so callers must restore
     * depthFunc afterwards.
     */
    private static void drawQuad(ShaderInstance shader) {
        RenderSystem.disableBlend(); RenderSystem.disableCull();
        RenderSystem.enableDepthTest(); RenderSystem.depthFunc(GL11.GL_ALWAYS); RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        try (ByteBufferBuilder builder = new ByteBufferBuilder(256);
             VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            BufferBuilder quad = new BufferBuilder(builder, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            quad.addVertex(-1, -1, 0).setUv(0, 0); quad.addVertex(1, -1, 0).setUv(1, 0);
            quad.addVertex(1, 1, 0).setUv(1, 1); quad.addVertex(-1, 1, 0).setUv(0, 1);
            buffer.bind(); buffer.upload(quad.buildOrThrow()); buffer.drawWithShader(new Matrix4f(), new Matrix4f(), shader);
        } finally { VertexBuffer.unbind(); }
    }

    @EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent public static void register(RegisterShadersEvent event) throws IOException {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("omni_display", "screen_surface_mask"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), shader -> surfaceMask = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("omni_display", "screen_hud_texture"),
                    DefaultVertexFormat.POSITION_TEX_COLOR), shader -> hudTexture = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("omni_display", "screen_hud"),
                    DefaultVertexFormat.POSITION_COLOR), shader -> {
                // A reloaded HUD clip shader invalidates any mask state it was set up with.
                hudClip = shader; maskReady = false;
            });
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("omni_display", "partition_composite"),
                    DefaultVertexFormat.POSITION_TEX), shader -> { composite = shader; failed = false; IrisPhotonCompat.reset(); });
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("omni_display", "partition_photon_depth"),
                    DefaultVertexFormat.POSITION_TEX), shader -> photonDepth = shader);
        }
    }

    /**
     * True in partition mode, or on a legacy fade frame that is still waiting for compose.
     */
    public static boolean largeFadeCompositor() { return enabled() || legacyFadeFrame && prepared; }
    /**
     * The HUD is hidden on culled or occluded frames; otherwise it needs a ready mask or an active
     * view.
     */
    public static boolean hudVisible() { return !invisibleFrame && DisplayRenderer.active() && (maskReady || DisplayRenderer.viewActive()); }
    public static boolean hudUsesMask() { return maskReady && hudClip != null; }
    /**
     * Falls back to the vanilla position-colour shader until a mask exists; otherwise binds the
     * mask and its size so HUD drawing is clipped to screen coverage.
     */
    public static ShaderInstance hudShader() {
        if (!maskReady || hudClip == null) return GameRenderer.getPositionColorShader();
        hudClip.setSampler("MaskSampler", mask.getColorTextureId());
        hudClip.safeGetUniform("MaskSize").set(mask.width, mask.height);
        return hudClip;
    }
    /**
     * Returns null until the shader loads; UseMask tells the shader whether the mask sampler was
     * bound this frame.
     */
    static ShaderInstance hudTextureShader() {
        if (hudTexture == null) return null;
        hudTexture.safeGetUniform("UseMask").set(maskReady ? 1F : 0F);
        if (maskReady) {
            hudTexture.setSampler("MaskSampler", mask.getColorTextureId());
            hudTexture.safeGetUniform("MaskSize").set(mask.width, mask.height);
        }
        return hudTexture;
    }

    /**
     * Partition mode requires both server flags.
     */
    public static boolean enabled() { return ServerRenderState.ready && ServerRenderState.experimental; }
    /**
     * Also true on culled frames and during the adapter's shadow pass, but only when called on the
     * render thread.
     */
    public static boolean normalPass() { return (normalPass || invisibleFrame || IrisPhotonCompat.shadowPass()) && RenderSystem.isOnRenderThread(); }
    /**
     * Splitting needs the composite and surface shaders loaded, no failure, and adapter
     * permission.
     */
    public static boolean available() { return composite != null && surfaceMask != null && !failed && IrisPhotonCompat.allowed(); }
}
