/*
 * Computes the two side-lever boxes of a chair in block-local coordinates, rotated by its
 * horizontal facing, and reports which box contains a given point.
 */
package dev.dratebex.chair;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ChairLevers {
  public static final double X = 0.33;
  public static final double Y = 0.28;
  public static final double Z = -0.18;
  public static final double SCALE = 0.65;

  public static AABB box(BlockState state, int side) {
    return box(state.getValue(BlockStateProperties.HORIZONTAL_FACING), side);
  }

  public static AABB box(Direction facing, int side) {
    // Side 0 sits 0.33 to the left of centre and side 1 sits 0.33 to the right, each 0.32 wide.
    double sideways = side == 0 ? -X : X;
    Direction right = facing.getClockWise();
    // Extreme seeds let the four rotated corners alone define the box.
    double minX = 1.0E10;
    double minZ = 1.0E10;
    double maxX = -1.0E10;
    double maxZ = -1.0E10;
    for (double offsetX : new double[] {sideways - 0.16, sideways + 0.16}) {
      for (double offsetZ : new double[] {-0.49, 0.13}) {
        // Sideways offsets run along the facing's clockwise direction, and forward offsets run
        // against the facing. Facing north, offsetZ -0.49 gives z = 0.5 - (-0.49)(-1) = 0.01 and
        // offsetZ 0.13 gives 0.63.
        double x = 0.5 + offsetX * right.getStepX() - offsetZ * facing.getStepX();
        double z = 0.5 + offsetX * right.getStepZ() - offsetZ * facing.getStepZ();
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minZ = Math.min(minZ, z);
        maxZ = Math.max(maxZ, z);
      }
    }
    return new AABB(minX, 0.6, minZ, maxX, 1.06, maxZ);
  }

  public static int hit(BlockState state, Vec3 eye) {
    // Each box is grown by 0.015. Side 0 is tested first, and -1 means the point is in neither
    // box.
    for (int side = 0; side < 2; side++) if (box(state, side).inflate(0.015).contains(eye)) return side;
    return -1;
  }
}
