// Stand-in for Create Big Cannons's BigCannonPropellantBlock (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** A powder charge block. */
public interface BigCannonPropellantBlock {
    boolean canBeIgnited(StructureTemplate.StructureBlockInfo data, Direction dir);

    float getChargePower(StructureTemplate.StructureBlockInfo data);
}
