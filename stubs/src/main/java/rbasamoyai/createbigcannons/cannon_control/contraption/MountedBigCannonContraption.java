// Stand-in for Create Big Cannons's MountedBigCannonContraption (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.IntegratedPropellantProjectile;

public class MountedBigCannonContraption extends AbstractMountedCannonContraption {
    protected boolean isDropMortar;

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
