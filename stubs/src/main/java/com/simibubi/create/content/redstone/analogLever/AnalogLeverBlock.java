// Stand-in for Create's AnalogLeverBlock (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.analogLever;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;

/** The analog lever block: attached to a face, facing a horizontal direction. */
public class AnalogLeverBlock extends FaceAttachedHorizontalDirectionalBlock {
    public AnalogLeverBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACE, AttachFace.WALL).setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING);
    }
}
