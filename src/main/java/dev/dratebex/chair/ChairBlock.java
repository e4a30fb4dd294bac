/*
 * Makes a seat block that faces the player who places it, builds its entity through ChairCompat
 * and ticks it on both sides through ChairTick. A click with an item goes first to the ChairHost
 * controller. Without an item, sneaking opens ChairMenu on the server, and any other click seats
 * the player through Create's SeatBlock. The comparator output comes from the host. When the block
 * is replaced by a different block, the module is exported and its slot-0 stack is dropped.
 */
package dev.dratebex.chair;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The linear chair: a seat with two armrest levers and a one-slot module. Its entity comes from
 * ChairCompat and is ticked through ChairTick on both sides.
 */
public final class ChairBlock extends Block implements EntityBlock {
  /**
   * The ticker calls this without knowing which entity class ChairCompat created.
   */
  public interface ChairTick { void tickChair(); }

  public ChairBlock() {
    super(Properties.of().strength(2f).noOcclusion());
    // HORIZONTAL_FACING holds only the four horizontal directions.
    registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
  }

  @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    super.createBlockStateDefinition(builder);
    builder.add(BlockStateProperties.HORIZONTAL_FACING);
  }

  /** The chair faces the player who places it. */
  @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
    // The opposite of the player's heading: a player looking north places a chair that faces
    // south, toward them.
    return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
  }

  @Override public BlockEntity newBlockEntity(BlockPos position, BlockState state) { return ChairCompat.create(position, state); }

  @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
    // One ticker serves every level and entity type, on client and server; an entity that is not a
    // ChairTick is skipped.
    return (tickLevel, position, tickState, entity) -> { if (entity instanceof ChairTick chair) chair.tickChair(); };
  }

  /** A module that takes items in hand (a linked controller) gets the click first. */
  @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos position, Player player, InteractionHand hand, BlockHitResult hit) {
    // When the entity is not a ChairHost or the host declines the click, the fallback result lets
    // useWithoutItem handle it.
    if (level.getBlockEntity(position) instanceof ChairHost host && host.controller(player, hand, hit)) return ItemInteractionResult.sidedSuccess(level.isClientSide);
    return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
  }

  /** Sneaking opens the module menu; otherwise the player sits down unless the seat is taken. */
  @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
    if (!(level.getBlockEntity(position) instanceof ChairHost host)) return InteractionResult.PASS;
    if (player.isShiftKeyDown()) {
      if (player instanceof ServerPlayer server) ChairMenu.open(server, host);
      return InteractionResult.sidedSuccess(level.isClientSide);
    }
    // An occupied seat passes, so a second player does not sit down.
    if (SeatBlock.isSeatOccupied(level, position)) return InteractionResult.PASS;
    // Only the server seats the player; the client just reports success.
    if (!level.isClientSide) SeatBlock.sitDown(level, position, player);
    return InteractionResult.sidedSuccess(level.isClientSide);
  }

  @Override protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

  @Override protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos position) {
    // Without a host the signal is 0.
    return level.getBlockEntity(position) instanceof ChairHost host ? host.comparator() : 0;
  }

  /** Breaking the chair drops its module, with the module's current state exported onto it. */
  @Override protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moving) {
    // This check is false when the block stays the same and only its state changes, as when the
    // chair turns, so the module is kept. Drops happen only on the server.
    if (!level.isClientSide && !state.is(replacement.getBlock()) && level.getBlockEntity(position) instanceof ChairHost host) {
      // The export runs before the stack is read, so the dropped item carries the module's current
      // state.
      host.exportModule();
      Block.popResource(level, position, host.chair().module.getStackInSlot(0));
    }
    // super runs last because it clears the block entity that the drop above reads.
    super.onRemove(state, level, position, replacement, moving);
  }
}
