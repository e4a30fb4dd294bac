// Stand-in for Create Big Cannons's BigCannonBehavior (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** The munition block held inside a cannon block (an air block when empty). */
public class BigCannonBehavior {
    private StructureTemplate.StructureBlockInfo block;

    public BigCannonBehavior(final StructureTemplate.StructureBlockInfo block) {
        this.block = block;
    }

    public StructureTemplate.StructureBlockInfo block() {
        return this.block;
    }

    public void loadBlock(final StructureTemplate.StructureBlockInfo block) {
        this.block = block;
    }
}
