// Stand-in for Create's DepotBlock (not served here): only what the mod calls.
package com.simibubi.create.content.logistics.depot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A depot: a click with an item puts that stack on the empty depot, a bare-hand click gives it back to the player. */
public class DepotBlock extends Block implements EntityBlock {
    /** Its block-entity type, made with the block and registered beside it. */
    public final BlockEntityType<DepotBlockEntity> type = BlockEntityType.Builder
            .<DepotBlockEntity>of((pos, state) -> new DepotBlockEntity(this.type, pos, state), this).build(null);

    public DepotBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.create(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // A filled depot passes here; Create's depot gives its item back to the player and takes
        // the new stack.
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof DepotBlockEntity depot) || !depot.getStackInSlot(0).isEmpty())
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            depot.setHeldItem(stack.copy());
            if (!player.getAbilities().instabuild) player.setItemInHand(hand, ItemStack.EMPTY);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof DepotBlockEntity depot) || depot.getStackInSlot(0).isEmpty()) return InteractionResult.PASS;
        if (!level.isClientSide) {
            // The stack goes straight into the main hand; Create's depot puts it back into the
            // inventory instead.
            player.setItemInHand(InteractionHand.MAIN_HAND, depot.getStackInSlot(0));
            depot.setHeldItem(ItemStack.EMPTY);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
