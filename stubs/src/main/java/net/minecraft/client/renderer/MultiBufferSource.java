// Stand-in for Minecraft's MultiBufferSource (not served here): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder memory) {
        return new BufferSource(memory);
    }

    /** Hands out consumers that drop every vertex; endBatch draws nothing. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };

        protected final ByteBufferBuilder memory;

        protected BufferSource(ByteBufferBuilder memory) {
            this.memory = memory;
        }

        /**
         * The type is ignored: every render type shares one consumer here, unlike Minecraft, which
         * builds a separate buffer per type.
         */
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return DISCARD;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
