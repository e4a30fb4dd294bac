// Stand-in for Create Big Cannons's SolidShotBlock (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

/** A one-block shell: whole by itself, it needs one charge and falls 0.05 blocks per tick squared. */
public class SolidShotBlock extends ProjectileBlock {
    private static final BallisticPropertiesComponent BALLISTICS = new BallisticPropertiesComponent(-0.05);

    public SolidShotBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public boolean isValidAddition(final List<StructureTemplate.StructureBlockInfo> total,
                                   final StructureTemplate.StructureBlockInfo data, final int index, final Direction dir) {
        return index == 0;
    }

    @Override
    public boolean isComplete(final List<StructureTemplate.StructureBlockInfo> total, final Direction dir) {
        return total.size() == 1;
    }

    @Override
    public AbstractBigCannonProjectile getProjectile(final Level level, final List<StructureTemplate.StructureBlockInfo> blocks) {
        return new AbstractBigCannonProjectile(0, 1, BALLISTICS) {
        };
    }
}
