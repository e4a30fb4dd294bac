// Stand-in for Create Big Cannons's AbstractMountedCannonContraption (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A cannon assembled on a mount: the barrel starts at startPos and points along initialOrientation. */
public abstract class AbstractMountedCannonContraption extends Contraption {
    protected Direction initialOrientation = Direction.NORTH;
    protected BlockPos startPos = BlockPos.ZERO;

    public Direction initialOrientation() {
        return this.initialOrientation;
    }

    public BlockPos getStartPos() {
        return this.startPos;
    }
}
