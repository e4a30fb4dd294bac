// Stand-in for Minecraft's BufferBuilder (not served here): only what the mod calls.
package com.mojang.blaze3d.vertex;

/** Counts the vertices it is given; build() returns null when nothing was added, as the game does. */
public class BufferBuilder implements VertexConsumer {
    private int vertices;
    private boolean building = true;

    /**
     * All three arguments are ignored here: no bytes are written and no format is checked.
     */
    public BufferBuilder(ByteBufferBuilder memory, VertexFormat.Mode mode, VertexFormat format) {
    }

    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return vertices == 0 ? null : new MeshData(vertices);
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) throw new IllegalStateException("BufferBuilder was empty");
        return data;
    }

    private void check() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        check();
        vertices++;
        return this;
    }

    /**
     * The colour is dropped here, unlike the game, which writes it into the vertex; the UV and
     * normal setters below drop their values too.
     */
    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        check();
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        check();
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        check();
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        check();
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        check();
        return this;
    }
}
