// Stand-in for Create's RedstoneLinkBlock (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.link;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A redstone link: transmits the redstone it gets from its neighbours on its frequency pair, or (as a
 * receiver) gives its neighbours what the network sends. A click with an item on its top face sets the
 * first frequency, on any other face the second; a bare-hand click switches transmitter and receiver.
 */
public class RedstoneLinkBlock extends Block implements EntityBlock {
    /** Its block-entity type, made with the block and registered beside it. */
    public final BlockEntityType<RedstoneLinkBlockEntity> type = BlockEntityType.Builder
            .<RedstoneLinkBlockEntity>of((pos, state) -> new RedstoneLinkBlockEntity(this.type, pos, state), this).build(null);

    public RedstoneLinkBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.create(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof RedstoneLinkBlockEntity link))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) link.setFrequency(hit.getDirection() == Direction.UP ? 0 : 1, stack);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof RedstoneLinkBlockEntity link)) return InteractionResult.PASS;
        if (!level.isClientSide) link.toggleMode();
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (level.getBlockEntity(pos) instanceof RedstoneLinkBlockEntity link) link.readNeighbours();
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return level.getBlockEntity(pos) instanceof RedstoneLinkBlockEntity link ? link.getReceivedStrength() : 0;
    }
}
