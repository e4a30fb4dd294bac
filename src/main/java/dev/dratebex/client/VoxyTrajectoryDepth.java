/*
 * Hands Voxy's LoD depth buffer to the trajectory HUD shader so HUD lines can be occluded by
 * distant terrain. beginFrame() clears the captured texture each frame. capture(), given Voxy's
 * framebuffer and render state, reflectively copies the depth texture id, matrices, depth
 * conventions and camera position into static fields. shader() then uploads them as uniforms,
 * telling the shader not to use LoD depth unless a capture succeeded this frame. Until the shader
 * is registered, PartitionRenderer's HUD shader is returned instead.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.slf4j.LoggerFactory;

/** Shader-local depth oracle for Voxy's sparse GPU terrain representation. */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class VoxyTrajectoryDepth {
    /**
     * shader is set once the trajectory_hud shader loads; texture is 0 when no valid capture
     * exists for the frame, and the matrices and camera coordinates are only used while it is
     * positive.
     */
    private static ShaderInstance shader;
    private static int texture;
    private static boolean warned;
    private static boolean zeroToOne;
    private static boolean reverse;
    private static final Matrix4f projection = new Matrix4f();
    private static final Matrix4f view = new Matrix4f();
    private static final Matrix4f inverse = new Matrix4f();
    private static double cameraX;
    private static double cameraY;
    private static double cameraZ;

    /**
     * Called before capture() each frame so a texture id from an earlier frame is never paired
     * with the current camera.
     */
    public static void beginFrame() {
        texture = 0;
    }

    /**
     * Searches the runtime class and then each superclass for a declared field, so inherited
     * private fields are found; it throws only after the whole hierarchy has been searched.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Capture Voxy's depth texture, projection, view and camera position for the
     * trajectory HUD shader. Skipped on normal passes and when no display renders.
     */
    public static void capture(Object framebuffer, Object state) {
        // Normal passes and frames without an active display need no LoD depth, so texture stays
        // as beginFrame() left it.
        if (PartitionRenderer.normalPass() || !DisplayRenderer.active()) {
            return;
        }
        try {
            final Object depth = field(framebuffer, "fb");
            final Method getDepth = depth.getClass().getMethod("getDepthTex");
            final int id = ((Number) field(getDepth.invoke(depth), "id")).intValue();
            final Matrix4fc lodProjection = ((Matrix4fc) field(state, "projection"));
            final Matrix4fc lodView = ((Matrix4fc) field(state, "modelView"));
            // A zero id or a non-finite matrix skips the capture, leaving texture as it was.
            if (id > 0 && lodProjection.isFinite() && lodView.isFinite()) {
                projection.set(lodProjection);
                view.set(lodView);
                // A singular projection gives a non-finite inverse; returning before texture is
                // set keeps the shader from being told to use this capture.
                projection.invert(inverse);
                if (!inverse.isFinite()) {
                    return;
                }
                final Object properties = field(framebuffer, "properties");
                zeroToOne = (boolean) properties.getClass().getMethod("isZero2One")
                        .invoke(properties);
                reverse = (boolean) properties.getClass().getMethod("isReverseZ")
                        .invoke(properties);
                cameraX = ((Number) field(state, "cameraX")).doubleValue();
                cameraY = ((Number) field(state, "cameraY")).doubleValue();
                cameraZ = ((Number) field(state, "cameraZ")).doubleValue();
                // Set last, so a positive id is stored only after every other value for this
                // capture.
                texture = id;
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Any failure disables LoD depth for the frame; the warning is logged only the first
            // time so a missing interface does not flood the log.
            texture = 0;
            if (!warned) {
                warned = true;
                LoggerFactory.getLogger("DrateBex").warn(
                        "Voxy terrain depth interface unavailable; retaining ordinary trajectory occlusion",
                        exception);
            }
        }
    }

    /** Select the projection-space LoD depth test only when its data is coherent. */
    public static ShaderInstance shader(Camera camera) {
        if (shader == null) {
            return PartitionRenderer.hudShader();
        }
        final ShaderInstance active = shader;
        final boolean maskUse = PartitionRenderer.hudUsesMask();
        active.safeGetUniform("UseMask").set(maskUse ? 1 : 0);
        if (maskUse) {
            active.setSampler("MaskSampler", PartitionRenderer.trajectoryMaskTexture());
            final RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
            active.safeGetUniform("MaskSize").set(target.width, target.height);
        }
        // UseLod tells the shader whether the LoD uniforms below are valid; when it is 0 they keep
        // their last values.
        active.safeGetUniform("UseLod").set(texture > 0 ? 1 : 0);
        if (texture > 0) {
            active.setSampler("LodDepth", texture);
            active.safeGetUniform("LodProjection").set(projection);
            active.safeGetUniform("LodView").set(view);
            active.safeGetUniform("InverseLodProjection").set(inverse);
            active.safeGetUniform("ReverseLod").set(reverse ? 1 : 0);
            active.safeGetUniform("ZeroToOneLod").set(zeroToOne ? 1 : 0);
            final Vec3 position = camera.getPosition();
            // The offset between the current camera and the camera captured with the LoD matrices
            // is computed in double and only then narrowed to float, so large world coordinates
            // keep their precision in the subtraction.
            active.safeGetUniform("CameraOffset").set((float) (position.x - cameraX),
                    (float) (position.y - cameraY), (float) (position.z - cameraZ));
        }
        return active;
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("omni_display", "trajectory_hud"),
                        DefaultVertexFormat.POSITION_COLOR),
                loaded -> {
                    // Each reload replaces the shader and drops any captured texture, so LoD depth
                    // stays off until the next successful capture.
                    VoxyTrajectoryDepth.shader = loaded;
                    VoxyTrajectoryDepth.texture = 0;
                });
    }
}
