// Stand-in for Create Big Cannons's PowderChargeBlock (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** A powder charge block: one charge of power, ignitable from either end. */
public class PowderChargeBlock extends Block implements BigCannonPropellantBlock {
    public PowderChargeBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public boolean canBeIgnited(final StructureTemplate.StructureBlockInfo data, final Direction dir) {
        return true;
    }

    @Override
    public float getChargePower(final StructureTemplate.StructureBlockInfo data) {
        return 1;
    }
}
