// Stand-in for Minecraft's Camera (not served here): only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Follows the camera entity: eye position, rotation (from its yaw and pitch) and look direction. */
public class Camera {
    private static final float DEGREES = (float) (Math.PI / 180.0);

    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);

    /**
     * Takes the current eye position with no partial-tick interpolation, unlike the game's camera.
     */
    public void setup(Entity entity) {
        if (entity == null) return;
        position = entity.getEyePosition();
        rotation.rotationYXZ((float) Math.PI - entity.getYRot() * DEGREES, -entity.getXRot() * DEGREES, 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vector3f getLookVector() {
        return forwards;
    }
}
