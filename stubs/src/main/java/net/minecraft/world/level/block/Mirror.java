// Stand-in for Minecraft's Mirror (not served here): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A flip: LEFT_RIGHT swaps north and south, FRONT_BACK swaps east and west. */
public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** The turn that takes a block facing {@code facing} to its mirrored facing. */
    public Rotation getRotation(Direction facing) {
        Direction.Axis flipped = this == LEFT_RIGHT ? Direction.Axis.Z : this == FRONT_BACK ? Direction.Axis.X : null;
        return facing.getAxis() == flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction facing) {
        return getRotation(facing) == Rotation.CLOCKWISE_180 ? facing.getOpposite() : facing;
    }
}
