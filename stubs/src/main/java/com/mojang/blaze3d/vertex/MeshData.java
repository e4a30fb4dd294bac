// Stand-in for Minecraft's MeshData (not served here): only what the mod calls.
package com.mojang.blaze3d.vertex;

/** A built mesh: only its vertex count is kept (no vertex bytes). */
public class MeshData implements AutoCloseable {
    private final int vertexCount;

    MeshData(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    int vertexCount() {
        return vertexCount;
    }

    @Override
    public void close() {
    }
}
