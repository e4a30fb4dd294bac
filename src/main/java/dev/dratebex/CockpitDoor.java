/*
 * A block that extends Create's sliding door using the brass door's properties. It adds a lock
 * flag and a 0..3 screen-sides value to the block state. A locked door ignores bare-hand use,
 * requests to open, and neighbor updates, but it can still close. On placement, the sides value is
 * set on both halves and ScreenFaces is told. On the server, removing the block, except when it is
 * replaced by itself, reports to CabinManager. When DrateBex.splitDoor is true, the block renders
 * invisibly and uses a custom outline and collision shape.
 */
package dev.dratebex;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlock;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A brass sliding door that can be locked shut. */
public final class CockpitDoor extends SlidingDoorBlock {
	public static final BooleanProperty LOCKED = BooleanProperty.create("cockpit_locked");
	public static final IntegerProperty SIDES = IntegerProperty.create("screen_sides", 0, 3);

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(SIDES, LOCKED); }

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Locked doors and sneaking players don't toggle the door.
		if (!state.getValue(LOCKED) && !player.isShiftKeyDown()) return super.useWithoutItem(state, level, pos, player, hit);
		// Returning SUCCESS still counts as the use being handled, so the click does nothing else.
		return InteractionResult.SUCCESS;
	}

	public CockpitDoor() { this(false); }
	public CockpitDoor(boolean noTunnel) {
		// The folding flag passes through only when noTunnel is false and the brass door itself
		// folds.
		super(BlockBehaviour.Properties.ofFullCopy(AllBlocks.BRASS_DOOR.get()), AllBlocks.BRASS_DOOR.get().type(), !noTunnel && AllBlocks.BRASS_DOOR.get().isFoldingDoor());
		registerDefaultState(defaultBlockState().setValue(SIDES, 0).setValue(LOCKED, false));
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext ctx) {
		BlockState s = super.getStateForPlacement(ctx);
		// A null from the parent means the door can't be placed here, and it is passed on
		// unchanged.
		return s == null ? null : s.setValue(SIDES, 2);
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Copy SIDES onto the upper half.
		BlockState upper = level.getBlockState(pos.above());
		// Flag 2 sends the change to clients without neighbor updates.
		if (upper.is(this)) level.setBlock(pos.above(), upper.setValue(SIDES, state.getValue(SIDES)), 2);
		ScreenFaces.placed(level, pos);
	}

	@Override
	public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
		// Only opening is blocked, so a locked door can still be closed.
		if (open && state.getValue(LOCKED)) return;
		super.setOpen(entity, level, state, pos, open);
	}

	@Override
	public void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos neighbor, boolean moved) {
		// Locked doors skip every neighbor update, so redstone changes neither open nor close
		// them.
		if (state.getValue(LOCKED)) return;
		super.neighborChanged(state, level, pos, block, neighbor, moved);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState repl, boolean moving) {
		// repl.is(this) is true for this door's own state changes, such as opening, so those don't
		// count as a break.
		if (!level.isClientSide && !repl.is(this)) CabinManager.broken(level, pos);
		super.onRemove(state, level, pos, repl, moving);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		return DrateBex.splitDoor(state) ? RenderShape.INVISIBLE : super.getRenderShape(state);
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		if (!DrateBex.splitDoor(state)) return super.getShape(state, level, pos, ctx);
		// The shape is always based on the closed, visible door, whatever the current state is.
		VoxelShape closed = super.getShape(state.setValue(OPEN, false).setValue(VISIBLE, true), level, pos, ctx);
		if (!state.getValue(OPEN)) return closed;
		// Open: keep only the part of the closed shape inside this half of the block.
		boolean upper = state.getValue(HALF) == DoubleBlockHalf.UPPER;
		// Example: the upper half keeps y .5..1 of the closed shape, and the lower half keeps
		// 0...5.
		VoxelShape fold = Shapes.box(0, upper ? .5 : 0, 0, 1, upper ? 1 : .5, 1);
		return Shapes.join(closed, fold, BooleanOp.AND);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
		// An open split door has no collision. A closed one collides with its outline shape.
		return DrateBex.splitDoor(state)
			? state.getValue(OPEN) ? Shapes.empty() : getShape(state, level, pos, ctx)
			: super.getCollisionShape(state, level, pos, ctx);
	}

	@Override
	public BlockEntityType<? extends SlidingDoorBlockEntity> getBlockEntityType() {
		// The type from DrateBex.DOOR_ENTITY is cast to the sliding-door entity type that the
		// parent class expects.
		return (BlockEntityType<? extends SlidingDoorBlockEntity>) DrateBex.DOOR_ENTITY.get();
	}
}
