// Stand-in for Create's NixieTubeBlock (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.nixieTube;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A nixie tube: a block whose block entity the client draws with its registered renderer. */
public class NixieTubeBlock extends Block implements EntityBlock {
    /** Its block-entity type, made with the block and registered beside it. */
    public final BlockEntityType<NixieTubeBlockEntity> type = BlockEntityType.Builder
            .<NixieTubeBlockEntity>of((pos, state) -> new NixieTubeBlockEntity(this.type, pos, state), this).build(null);

    public NixieTubeBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.create(pos, state);
    }
}
