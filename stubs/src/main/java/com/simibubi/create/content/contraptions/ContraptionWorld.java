// Stand-in for Create's ContraptionWorld (not served here): only what the mod calls.
package com.simibubi.create.content.contraptions;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

/** A read view of a contraption's blocks at their local positions, beside the level it moves in. */
public class ContraptionWorld extends Level {
    private final Level world;
    private final Contraption contraption;

    public ContraptionWorld(Level world, Contraption contraption) {
        super(world.dimension(), world.registryAccess(), world.isClientSide);
        this.world = world;
        this.contraption = contraption;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        StructureBlockInfo info = contraption.getBlocks().get(pos);
        return info == null ? Blocks.AIR.defaultBlockState() : info.state();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return contraption.getBlockEntityClientSide(pos);
    }

    @Override
    public long getGameTime() {
        return world.getGameTime();
    }

    @Override
    public List<? extends Player> players() {
        return world.players();
    }
}
