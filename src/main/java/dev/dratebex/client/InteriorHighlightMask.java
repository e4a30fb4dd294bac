/*
 * Draws the highlighted cabin blocks of non-moving bodies as a flat mask, using a shader the
 * caller passes in. needed() answers whether any such block exists and caches the answer. For each
 * static body, draw() renders every highlighted block's model through a vertex filter into one
 * mesh in origin-local coordinates. It then places that mesh using the camera offset and the body
 * pose, and draws it once from a temporary vertex buffer. There are two modes: depth-tested with
 * per-block opacity, or depth-free while reading a given depth texture unit.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratebex.CabinSettings;
import dev.dratebex.ScreenTopologyCache;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;

/** Draws highlighted cabin blocks of static bodies as a mask for the interior selection shader. */
final class InteriorHighlightMask {
    /**
     * The body list is compared by reference; the revision and the topology are compared by value.
     */
    private static Object checkedBodies; private static long checkedRevision = -1; private static long checkedTopology = -1;
    private static boolean needed;

    static boolean needed() {
        // The result is cached until the bodies, the settings revision or the screen topology change.
        if (PartitionRenderer.nativeGeometryFrame()) return false;
        CabinSettings settings = DisplayRenderer.settings(); if (settings == null) return false;
        List<DisplayRenderer.Body> bodies = DisplayRenderer.bodies(); long topology = ScreenTopologyCache.version(Minecraft.getInstance().level);
        if (checkedBodies == bodies && checkedRevision == settings.revision && checkedTopology == topology) return needed;
        // The cache is updated before the scan, so a false result, including one from an empty
        // highlight set, is also remembered.
        checkedBodies = bodies; checkedRevision = settings.revision; checkedTopology = topology; needed = false;
        if (settings.highlights.isEmpty()) return false;
        // A non-negative highlightAt result marks a highlighted block, and the first one found
        // ends the scan.
        for (DisplayRenderer.Body body : bodies) { if (body.moving() != null) continue; for (BlockPos pos : CabinContentsCache.positions(body)) if (settings.highlightAt(body.sub().getUniqueId(), pos, body.origin(), body.sub() == DisplayRenderer.owner()) >= 0) { needed = true; return true; } }
        return false;
    }

    /** Keeps only positions, with a fixed UV, white color and the opacity in alpha. */
    private static final class MaskConsumer implements VertexConsumer {
        /**
         * opacity is set before each block's model renders and applies to every vertex of that
         * block.
         */
        private final VertexConsumer out; private int opacity = 255;
        MaskConsumer(VertexConsumer out) { this.out = out; }
        /**
         * Each addVertex writes a complete POSITION_TEX_COLOR vertex, so the setters the model
         * calls afterward have nothing left to do.
         */
        @Override public VertexConsumer addVertex(float x, float y, float z) { out.addVertex(x, y, z).setUv(2, 2).setColor(255, 255, 255, opacity); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    /** Draws with depth testing and writing, and with per-block opacity. */
    static void drawNative(Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick, ShaderInstance shader) { draw(camera, modelView, projection, partialTick, shader, 0, true); }

    /**
     * In depth-free mode, the shader reads the depth texture on nativeDepthUnit through the
     * SelectionDepth sampler.
     */
    static void draw(Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick, ShaderInstance shader, int nativeDepthUnit) { draw(camera, modelView, projection, partialTick, shader, nativeDepthUnit, false); }

    private static void draw(Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick, ShaderInstance shader, int nativeDepthUnit, boolean nativeDepth) {
        if (!DisplayRenderer.viewActive() || !needed()) return; Minecraft mc = Minecraft.getInstance(); Vec3 camera_position = camera.getPosition();
        for (DisplayRenderer.Body body : DisplayRenderer.bodies()) {
            if (body.moving() != null) continue; BlockPos origin = body.origin();
            try (ByteBufferBuilder allocator = new ByteBufferBuilder(32 * 1024)) {
                BufferBuilder builder = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                MaskConsumer consumer = new MaskConsumer(builder); PoseStack stack = new PoseStack(); int drawn = 0;
                for (BlockPos pos : CabinContentsCache.positions(body)) {
                    int percent = DisplayRenderer.settings().highlightAt(body.sub().getUniqueId(), pos, origin, body.sub() == DisplayRenderer.owner()); if (percent < 0) continue;
                    // Depth mode writes alpha as 255 × (1 − percent/100), so 25 gives 191 and 100
                    // gives 0; the other mode writes 255. Vertices are placed relative to the body
                    // origin.
                    consumer.opacity = nativeDepth ? Math.round(255 * (1 - percent / 100f)) : 255; stack.pushPose(); stack.translate(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
                    // popPose in finally keeps the stack balanced if a model throws.
                    try { HighlightModels.render(mc.level, pos, mc.level.getBlockState(pos), stack, type -> consumer, LightTexture.FULL_BRIGHT); drawn++; } finally { stack.popPose(); }
                }
                // build() returns null when no vertex was written, so a body without highlighted
                // blocks draws nothing.
                MeshData data = builder.build(); if (data == null) continue;
                // Subtracts the camera position, applies the body pose for this partial tick, then
                // moves to the origin the vertices are relative to.
                Matrix4d world = new Matrix4d().translation(-camera_position.x, -camera_position.y, -camera_position.z).mul(body.pose(partialTick)).translate(origin.getX(), origin.getY(), origin.getZ());
                // InteriorSelection is 2 in depth mode and 1 otherwise, and is reset to 0 after
                // the draw.
                if (!nativeDepth) shader.setSampler("SelectionDepth", nativeDepthUnit); shader.safeGetUniform("InteriorSelection").set(nativeDepth ? 2 : 1);
                // Depth mode tests with LEQUAL and writes depth; the other mode turns both off.
                // The finally block re-enables both.
                if (nativeDepth) { RenderSystem.enableDepthTest(); RenderSystem.depthFunc(GlConst.GL_LEQUAL); } else RenderSystem.disableDepthTest(); RenderSystem.depthMask(nativeDepth);
                RenderSystem.disableBlend(); RenderSystem.disableCull();
                // Multiplies a copy of modelView, so the caller's matrix is left unchanged.
                try (VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) { buffer.bind(); buffer.upload(data); buffer.drawWithShader(new Matrix4f(modelView).mul(new Matrix4f(world)), projection, shader); }
                finally { VertexBuffer.unbind(); shader.safeGetUniform("InteriorSelection").set(0); RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); }
            }
        }
    }
}
