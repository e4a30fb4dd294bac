// Stand-in for Create Big Cannons's BigCannonBarrelBlockEntity (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** A barrel block entity: the munition block loaded in it (air when empty), saved by block name. */
public class BigCannonBarrelBlockEntity extends BlockEntity implements IBigCannonBlockEntity {
    private final BigCannonBehavior behavior = new BigCannonBehavior(
            new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, Blocks.AIR.defaultBlockState(), null));

    public BigCannonBarrelBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    @Override
    public BigCannonBehavior cannonBehavior() {
        return this.behavior;
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        tag.putString("Loaded", BuiltInRegistries.BLOCK.getKey(this.behavior.block().state().getBlock()).toString());
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        BlockState loaded = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Loaded"))).defaultBlockState();
        this.behavior.loadBlock(new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, loaded, null));
    }
}
