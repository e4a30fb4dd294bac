// Stand-in for Create Big Cannons's MountedBigCannonContraption (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.cannon_mount.CannonMountBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.IntegratedPropellantProjectile;

/** A big cannon taken off its mount's level: the barrel from the anchor along its orientation, and what is glued beside it. */
public class MountedBigCannonContraption extends AbstractMountedCannonContraption {
    protected boolean isDropMortar;

    /**
     * Assembles as the cannon mount does: takes out of the level the big cannon blocks in a line from
     * start along facing, with the blocks beside that line (not before or after it, nor the mount); start is the anchor.
     */
    public static MountedBigCannonContraption assemble(final Level level, final BlockPos start, final Direction facing) {
        MountedBigCannonContraption cannon = new MountedBigCannonContraption();
        cannon.anchor = start;
        cannon.initialOrientation = facing;
        Set<BlockPos> taken = new LinkedHashSet<>();
        for (BlockPos pos = start; level.getBlockEntity(pos) instanceof IBigCannonBlockEntity; pos = pos.relative(facing)) {
            taken.add(pos);
            for (Direction side : Direction.values()) {
                BlockState beside = level.getBlockState(pos.relative(side));
                if (side.getAxis() != facing.getAxis() && !beside.isAir() && !(beside.getBlock() instanceof CannonMountBlock))
                    taken.add(pos.relative(side));
            }
        }
        for (BlockPos pos : taken) cannon.addBlock(level, pos, cannon.capture(level, pos));
        cannon.removeBlocksFromWorld(level, start);
        return cannon;
    }

    public boolean isDropMortar() {
        return this.isDropMortar;
    }

    /** The charge gathered while firing; the mod reaches it by reflection to predict muzzle speed. */
    public static class PropellantContext {
        public float chargesUsed;

        public boolean addPropellant(final BigCannonPropellantBlock propellant, final StructureTemplate.StructureBlockInfo info, final Direction facing) {
            this.chargesUsed += propellant.getChargePower(info);
            return true;
        }

        public boolean addIntegratedPropellant(final IntegratedPropellantProjectile projectile, final StructureTemplate.StructureBlockInfo info, final Direction facing) {
            this.chargesUsed += projectile.getChargePower(info);
            return true;
        }
    }
}
