// Stand-in for Create's StructureTransform (not served here): only what the mod calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Maps contraption-local positions back into the world: a number of quarter turns about an axis
 * through the local origin, then an offset.
 */
public class StructureTransform {
    /**
     * Only quarter turns and an offset; Create's transform can also mirror.
     */
    public final BlockPos offset;
    public final Direction.Axis rotationAxis;
    public final int quarterTurns;

    public StructureTransform(BlockPos offset, Direction.Axis rotationAxis, int quarterTurns) {
        this.offset = offset;
        this.rotationAxis = rotationAxis;
        this.quarterTurns = Math.floorMod(quarterTurns, 4);
    }

    public BlockPos apply(BlockPos localPos) {
        int[] v = rotate(localPos.getX(), localPos.getY(), localPos.getZ());
        return new BlockPos(v[0], v[1], v[2]).offset(offset);
    }

    public Direction rotateFacing(Direction facing) {
        int[] v = rotate(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        for (Direction direction : Direction.values())
            if (direction.getStepX() == v[0] && direction.getStepY() == v[1] && direction.getStepZ() == v[2])
                return direction;
        return facing;
    }

    /** Each quarter turn follows the right-hand rule about the positive axis (Y: east turns to north). */
    private int[] rotate(int x, int y, int z) {
        for (int turn = 0; turn < quarterTurns; turn++) {
            int nx = x, ny = y, nz = z;
            switch (rotationAxis) {
                case X -> { ny = -z; nz = y; }
                case Y -> { nz = -x; nx = z; }
                case Z -> { nx = -y; ny = x; }
            }
            x = nx;
            y = ny;
            z = nz;
        }
        return new int[] {x, y, z};
    }
}
