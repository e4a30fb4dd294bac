// Stand-in for Catnip's SuperByteBuffer (not served here): only what the mod calls.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

/** A baked model buffer: transforms are accepted and nothing is drawn. */
public class SuperByteBuffer {
    public SuperByteBuffer rotateCentered(float radians, Direction axis) {
        return this;
    }

    public SuperByteBuffer rotate(float radians, Direction axis) {
        return this;
    }

    public SuperByteBuffer translate(float x, float y, float z) {
        return this;
    }

    public SuperByteBuffer light(int light) {
        return this;
    }

    public SuperByteBuffer color(int color) {
        return this;
    }

    /**
     * Writes no vertices, unlike Catnip, which emits the transformed model into the consumer.
     */
    public void renderInto(PoseStack poseStack, VertexConsumer consumer) {
    }
}
