// Stand-in for Create's SlidingDoorBlock (not served here): only what the mod calls.
package com.simibubi.create.content.decoration.slidingDoor;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A door whose panel slides; its block entity carries the slide animation and ticks it. */
public class SlidingDoorBlock extends DoorBlock implements EntityBlock {
    public static final BooleanProperty VISIBLE = BooleanProperty.create("visible");

    private final boolean folds;

    public SlidingDoorBlock(Properties properties, BlockSetType type, boolean folds) {
        super(type, properties);
        this.folds = folds;
        registerDefaultState(defaultBlockState().setValue(VISIBLE, true));
    }

    public boolean isFoldingDoor() {
        return folds;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(VISIBLE);
    }

    public BlockEntityType<? extends SlidingDoorBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.SLIDING_DOOR.get();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof SmartBlockEntity smart) smart.tick();
        };
    }
}
