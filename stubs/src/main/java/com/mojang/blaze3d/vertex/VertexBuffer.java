// Stand-in for Minecraft's VertexBuffer (not served here): only what the mod calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/** Takes uploads (keeping the vertex count) and draws nothing. */
public class VertexBuffer implements AutoCloseable {
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData data) {
        if (closed) throw new IllegalStateException("VertexBuffer closed");
        vertexCount = data.vertexCount();
        data.close();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
        closed = true;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
