// Stand-in for Create Big Cannons's ProjectileBlock (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** A shell block (possibly one of several blocks of one shell) that makes its projectile when fired. */
public abstract class ProjectileBlock extends Block {
    protected ProjectileBlock(final Properties properties) {
        super(properties);
    }

    public abstract boolean isValidAddition(List<StructureTemplate.StructureBlockInfo> total,
                                            StructureTemplate.StructureBlockInfo data, int index, Direction dir);

    public abstract boolean isComplete(List<StructureTemplate.StructureBlockInfo> total, Direction dir);

    public abstract AbstractBigCannonProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> blocks);
}
