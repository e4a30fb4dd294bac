// Stand-in for Create's ControlledContraptionEntity (not served here): only what the mod calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A contraption turned by a block at controllerPos (a bearing, for example) about one axis; the
 * angle is in degrees, by the right-hand rule about the positive axis.
 */
public class ControlledContraptionEntity extends AbstractContraptionEntity {
    protected BlockPos controllerPos;
    protected Direction.Axis rotationAxis = Direction.Axis.Y;
    protected float prevAngle;
    protected float angle;

    public ControlledContraptionEntity(Level level, BlockPos controllerPos, Contraption contraption) {
        super(level);
        this.controllerPos = controllerPos;
        setContraption(contraption);
        if (contraption != null && contraption.anchor != null)
            setPos(contraption.anchor.getX(), contraption.anchor.getY(), contraption.anchor.getZ());
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    public void setRotationAxis(Direction.Axis rotationAxis) {
        this.rotationAxis = rotationAxis;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getAngle(float partialTicks) {
        return prevAngle + (angle - prevAngle) * partialTicks;
    }

    @Override
    public void tick() {
        // Here the tick only records the angle for interpolation; Create's entity also checks the
        // controller at controllerPos and discards itself when that controller is gone.
        super.tick();
        prevAngle = angle;
    }

    @Override
    protected Vec3 applyRotation(Vec3 localPos, float partialTicks) {
        return rotate(localPos, getAngle(partialTicks));
    }

    @Override
    protected Vec3 reverseRotation(Vec3 localPos, float partialTicks) {
        return rotate(localPos, -getAngle(partialTicks));
    }

    private Vec3 rotate(Vec3 v, float degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        return switch (rotationAxis) {
            case X -> new Vec3(v.x, v.y * cos - v.z * sin, v.y * sin + v.z * cos);
            case Y -> new Vec3(v.x * cos + v.z * sin, v.y, -v.x * sin + v.z * cos);
            case Z -> new Vec3(v.x * cos - v.y * sin, v.x * sin + v.y * cos, v.z);
        };
    }
}
