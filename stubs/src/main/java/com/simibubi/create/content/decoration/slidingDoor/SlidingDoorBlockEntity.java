// Stand-in for Create's SlidingDoorBlockEntity (not served here): only what the mod calls.
package com.simibubi.create.content.decoration.slidingDoor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.dratebex.mixin.DoorAnimationAccessor;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The door's slide: 0 closed, 1 open, moved toward the OPEN property each tick. Implements the
 * mod's accessor as the applied mixin would.
 */
public class SlidingDoorBlockEntity extends SmartBlockEntity implements DoorAnimationAccessor {
    private final LerpedFloat animation;

    public SlidingDoorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        animation = LerpedFloat.linear().startWithValue(isOpen(state) ? 1 : 0);
    }

    @Override
    public void tick() {
        super.tick();
        animation.chase(isOpen(getBlockState()) ? 1 : 0, .15f, LerpedFloat.Chaser.LINEAR);
        animation.tickChaser();
    }

    /** The door is drawn by its block entity while it is hidden as a block or still moving. */
    protected boolean shouldRenderSpecial(BlockState state) {
        if (state.hasProperty(SlidingDoorBlock.VISIBLE) && !state.getValue(SlidingDoorBlock.VISIBLE)) return true;
        return !(animation.settled() && animation.getValue() == 0);
    }

    protected static boolean isOpen(BlockState state) {
        return state.hasProperty(BlockStateProperties.OPEN) && state.getValue(BlockStateProperties.OPEN);
    }

    @Override
    public boolean omni$renderSpecial(BlockState state) {
        return shouldRenderSpecial(state);
    }

    @Override
    public LerpedFloat omni$animation() {
        return animation;
    }
}
