/*
 * Collects vertices for three per-frame quad batches, a position-colour wave batch, a textured
 * seam batch and a retained seam batch, through VertexConsumer adapters that drop unused
 * attributes. Each accessor allocates its builder on first use. draw() uploads each built mesh
 * into a temporary dynamic vertex buffer, draws it with the shader assigned in register(),
 * restores the GL state it changed, and calls clear() so the next frame starts empty. Until
 * registration assigns the shaders, batches are built and closed without drawing.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL11;

/**
 * Screen wave and seam overlays: per-frame quad batches (a position-colour wave batch, a textured seam batch and a
 * retained textured seam batch) drawn with blending and without depth writes, then discarded.
 */
final class ScreenWaveOverlay {
    /**
     * Backs retainedVertices; each memory and builder pair is created together in its accessor and
     * released together in clear().
     */
    private static ByteBufferBuilder retainedMemory;

    private static BufferBuilder retainedVertices;

    private static ByteBufferBuilder memory; private static BufferBuilder vertices;

    /**
     * Used for the wave batch; seamShader serves both seam batches.
     */
    private static ShaderInstance shader;

    private static ShaderInstance seamShader;

    private static ByteBufferBuilder seamMemory;

    private static BufferBuilder seamVertices;

    /**
     * The shaders arrive through the event callbacks. Their vertex formats must match the
     * builders: POSITION_COLOR for waves, POSITION_TEX_COLOR for seams.
     */
    static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("omni_display", "screen_wave_overlay"),
            DefaultVertexFormat.POSITION_COLOR), value -> shader = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
            ResourceLocation.fromNamespaceAndPath("omni_display", "screen_seam_overlay"),
            DefaultVertexFormat.POSITION_TEX_COLOR), value -> seamShader = value);
    }

    static void clear() {
        // Each builder reference is dropped along with its memory, so the null checks in draw()
        // and batch() skip batches that were never started.
        retainedVertices = null; if (retainedMemory != null) { retainedMemory.close(); retainedMemory = null; }
        vertices = null; if (memory != null) { memory.close(); memory = null; }
        seamVertices = null; if (seamMemory != null) { seamMemory.close(); seamMemory = null; }
    }

    /**
     * A consumer feeding the position-colour wave batch; texture, light and normal data are ignored.
     */
    static VertexConsumer consumer() {
        // Allocated on the first call after clear(); later calls in the same frame append to the
        // same builder.
        if (memory == null) {
            memory = new ByteBufferBuilder(65536);
            vertices = new BufferBuilder(memory, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        }
        // Each call returns a new adapter, but all adapters write into the shared builder. UV,
        // light and normal calls are no-ops because POSITION_COLOR stores only position and
        // colour.
        return new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { vertices.addVertex(x, y, z); return this; }

            public VertexConsumer setColor(int r, int g, int b, int a) { vertices.setColor(r, g, b, a); return this; }

            public VertexConsumer setUv(float u, float v) { return this; }

            public VertexConsumer setUv1(int u, int v) { return this; }

            public VertexConsumer setUv2(int u, int v) { return this; }

            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
    }

    /** The seam batch: position, texture and colour, sampled from the block atlas. */
    static VertexConsumer seams() {
        // Allocated in the same way as the wave batch, with a 32768-byte buffer.
        if (seamMemory == null) {
            seamMemory = new ByteBufferBuilder(32768);
            seamVertices = new BufferBuilder(seamMemory, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        }
        // Keeps the texture UV, which POSITION_TEX_COLOR needs, and drops light and normal.
        return new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { seamVertices.addVertex(x, y, z); return this; }

            public VertexConsumer setColor(int r, int g, int b, int a) { seamVertices.setColor(r, g, b, a); return this; }

            public VertexConsumer setUv(float u, float v) { seamVertices.setUv(u, v); return this; }

            public VertexConsumer setUv1(int u, int v) { return this; }

            public VertexConsumer setUv2(int u, int v) { return this; }

            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
    }

    /** Seam batch drawn depth-tested and without the surface restriction. */
    static VertexConsumer retainedSeams() {
        // Allocated in the same way as the seam batch, with a 32768-byte buffer.
        if (retainedMemory == null) {
            retainedMemory = new ByteBufferBuilder(32768);
            retainedVertices = new BufferBuilder(retainedMemory, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        }
        return new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { retainedVertices.addVertex(x, y, z); return this; }

            public VertexConsumer setColor(int r, int g, int b, int a) { retainedVertices.setColor(r, g, b, a); return this; }

            public VertexConsumer setUv(float u, float v) { retainedVertices.setUv(u, v); return this; }

            public VertexConsumer setUv1(int u, int v) { return this; }

            public VertexConsumer setUv2(int u, int v) { return this; }

            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
    }

    /**
     * build() returns null when no vertex was added, leaving nothing to draw. Without a shader the
     * mesh is closed only to release it. The temporary buffer is closed by try-with-resources
     * after each draw.
     */
    private static void batch(BufferBuilder source, ShaderInstance activeShader, RenderLevelStageEvent event) {
        if (source == null) return;
        MeshData mesh = source.build();
        if (mesh == null) return;
        if (activeShader == null) { mesh.close(); return; }
        PartitionRenderer.surfaceOverlay(activeShader, event.getProjectionMatrix());
        try (VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            buffer.bind();
            buffer.upload(mesh);
            buffer.drawWithShader(event.getModelViewMatrix(), event.getProjectionMatrix(), activeShader);
        } finally {
            VertexBuffer.unbind();
        }
    }

    static void draw(RenderLevelStageEvent event) {
        // Returns before touching any render state when no batch was started this frame.
        if (vertices == null&& seamVertices == null&& retainedVertices == null) return;
        // Reads the live depth-test state so it can be restored exactly afterwards.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        try (PlainSamplerScope samplers = new PlainSamplerScope(4)) {
            // The wave batch and the first seam batch draw with no depth test, no depth writes and
            // no culling, using standard alpha blending.
            RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull();
            RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
            try {
                batch(vertices, shader, event);
                if (seamShader != null) {
                    // The seam shader samples the block atlas.
                    seamShader.setSampler("Sampler0", Minecraft.getInstance().getTextureManager()
                        .getTexture(TextureAtlas.LOCATION_BLOCKS));
                }
                // Ordinary seams draw with SurfaceRestricted set to 1.
                if (seamShader != null) seamShader.safeGetUniform("SurfaceRestricted").set(1);
                batch(seamVertices, seamShader, event);
                if (retainedVertices != null) {
                    // Retained seams draw depth-tested with LEQUAL and SurfaceRestricted set to 0,
                    // and the uniform is then set back to 1.
                    RenderSystem.enableDepthTest(); RenderSystem.depthFunc(GL11.GL_LEQUAL);
                    if (seamShader != null) seamShader.safeGetUniform("SurfaceRestricted").set(0);
                    batch(retainedVertices, seamShader, event);
                    if (seamShader != null) seamShader.safeGetUniform("SurfaceRestricted").set(1);
                }
            } finally {
                VertexBuffer.unbind();
                // Restores blending, depth writes, culling and the depth-test state read above,
                // even when drawing throws.
                RenderSystem.disableBlend(); RenderSystem.depthMask(true); RenderSystem.enableCull();
                if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            }
        } finally {
            // In the outer finally, so the buffers are released and reset every frame even after
            // an exception.
            clear();
        }
    }
}
