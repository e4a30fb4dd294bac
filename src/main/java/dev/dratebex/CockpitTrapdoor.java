/*
 * Extends the vanilla trapdoor with a FACES bitmask, a LOCKED flag and a DrateBex.DisplayEntity
 * block entity that draws it. On placement, FACES is set to the single bit of the face opposite
 * the half it hangs from. A new placement notifies ScreenFaces, and a server-side removal notifies
 * CabinManager. While LOCKED is set, clicks, redstone neighbour updates and block-triggering
 * explosions cannot toggle it. setOpen lets other code open or close it whatever the lock says.
 * When open, its outline is a thin plate and it has no collision.
 */
package dev.dratebex;

import com.mojang.serialization.MapCodec;

import dev.dratebex.region.TrapdoorGeometry;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Trapdoor that also acts as a display block: it carries a FACES bitmask and a LOCKED flag, and
 * its block entity is an DrateBex.DisplayEntity.
 */
public final class CockpitTrapdoor extends TrapDoorBlock implements EntityBlock {
	/**
	 * The codec goes through the properties constructor, so instances decoded from it use the
	 * supplied properties rather than the defaults of the no-arg constructor.
	 */
	public static final MapCodec<CockpitTrapdoor> CODEC = simpleCodec(CockpitTrapdoor::new);

	public CockpitTrapdoor() {
		this(BlockBehaviour.Properties.of().strength(2F).noOcclusion());
	}

	public CockpitTrapdoor(BlockBehaviour.Properties properties) {
		super(BlockSetType.COPPER, properties);
		// The default state has no faces and is unlocked; getStateForPlacement replaces FACES for
		// blocks placed by players.
		registerDefaultState(defaultBlockState().setValue(DrateBex.DisplayBlock.FACES, 0).setValue(CockpitDoor.LOCKED, false));
	}

	@Override
	public MapCodec<CockpitTrapdoor> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// The super call must come first so the vanilla trapdoor properties stay in the definition
		// alongside the two added ones.
		builder.add(DrateBex.DisplayBlock.FACES, CockpitDoor.LOCKED);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState state = super.getStateForPlacement(context);
		// The bit index is the 3D data value of the face opposite the attached side. A bottom-half
		// trapdoor is attached DOWN, so the opposite face is UP (value 1) and FACES becomes 2. A
		// top-half one gets DOWN (value 0) and FACES becomes 1. A null result from super means
		// placement was refused and is passed through.
		return state == null
				? null
				: state.setValue(DrateBex.DisplayBlock.FACES, 1 << attached(state).getOpposite().get3DDataValue());
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos position, BlockState previous, boolean moving) {
		super.onPlace(state, level, position, previous, moving);
		// onPlace also runs when only this block's state changes, such as opening or locking; the
		// check limits the notification to a fresh placement.
		if (!previous.is(this))
			ScreenFaces.placed(level, position);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
		return new DrateBex.DisplayEntity(position, state);
	}

	@Override
	protected InteractionResult useWithoutItem(
			BlockState state,
			Level level,
			BlockPos position,
			Player player,
			BlockHitResult hit) {
		// Locked trapdoors and sneaking players consume the click without toggling
		if (state.getValue(CockpitDoor.LOCKED) || player.isShiftKeyDown())
			return InteractionResult.SUCCESS;

		// Only an unlocked trapdoor clicked by a player who is not sneaking reaches the vanilla
		// toggle.
		return super.useWithoutItem(state, level, position, player, hit);
	}

	@Override
	protected void neighborChanged(
			BlockState state,
			Level level,
			BlockPos position,
			Block source,
			BlockPos sourcePos,
			boolean moving) {
		// While locked, redstone changes next to it are ignored, so a powered neighbour cannot
		// open or close it.
		if (!state.getValue(CockpitDoor.LOCKED))
			super.neighborChanged(state, level, position, source, sourcePos, moving);
	}

	@Override
	protected void onExplosionHit(
			BlockState state,
			Level level,
			BlockPos position,
			Explosion explosion,
			BiConsumer<ItemStack, BlockPos> drop) {
		// Only the case of a locked trapdoor hit by a TRIGGER_BLOCK explosion is skipped. Every
		// other explosion, including destroying ones, goes through the vanilla handling.
		if (!(state.getValue(CockpitDoor.LOCKED) && explosion.getBlockInteraction() == Explosion.BlockInteraction.TRIGGER_BLOCK))
			super.onExplosionHit(state, level, position, explosion, drop);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moving) {
		// Runs on the server only, and only when the replacement is a different block, so open or
		// lock state changes do not count as breaking. It is called before the super call.
		if (!level.isClientSide && !replacement.is(this))
			CabinManager.broken(level, position);

		super.onRemove(state, level, position, replacement, moving);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// With ENTITYBLOCK_ANIMATED the chunk renderer draws no model, so the block's appearance
		// comes entirely from its block entity renderer.
		return RenderShape.ENTITYBLOCK_ANIMATED;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
		if (!state.getValue(OPEN))
			return super.getShape(state, level, position, context);

		// An open trapdoor's outline is a 3-pixel plate at the top (y 13 to 16) or bottom (y 0 to
		// 3), 4 pixels deep against the side named by FACING. For example, open, bottom half,
		// NORTH gives box(0, 0, 0, 16, 3, 4). EAST falls to the default branch.
		double y = state.getValue(HALF) == Half.TOP ? 13 : 0;

		return switch (state.getValue(FACING)) {
			case NORTH -> Block.box(0, y, 0, 16, y + 3, 4);

			case SOUTH -> Block.box(0, y, 12, 16, y + 3, 16);
			case WEST -> Block.box(0, y, 0, 4, y + 3, 16);

			default -> Block.box(12, y, 0, 16, y + 3, 16);
		};
	}

	@Override
	protected VoxelShape getCollisionShape(
			BlockState state,
			BlockGetter level,
			BlockPos position,
			CollisionContext context) {
		// When open it has no collision at all, so entities pass through. When closed it uses the
		// vanilla shape.
		return state.getValue(OPEN) ? Shapes.empty() : super.getShape(state, level, position, context);
	}

	/**
	 * The method ignores LOCKED. It does nothing if the block has been replaced or is already in
	 * the wanted state, so no redundant update or sound happens. The sound is played with no
	 * player source.
	 */
	public void setOpen(Level level, BlockPos position, boolean open) {
		BlockState state = level.getBlockState(position);

		if (state.is(this) && state.getValue(OPEN) != open) {
			level.setBlock(position, state.setValue(OPEN, open), Block.UPDATE_ALL);
			playSound(null, level, position, open);
		}
	}

	/**
	 * Depends only on HALF, not FACING: top half gives UP, everything else gives DOWN.
	 */
	public static Direction attached(BlockState state) {
		return state.getValue(HALF) == Half.TOP ? Direction.UP : Direction.DOWN;
	}

	/**
	 * Reduces the state and side to two booleans for TrapdoorGeometry.plane: whether the attached
	 * side points positive (top half) and whether the queried side points positive.
	 */
	public static double plane(BlockState state, Direction side) {
		return TrapdoorGeometry.plane(
				attached(state).getAxisDirection() == Direction.AxisDirection.POSITIVE,
				side.getAxisDirection() == Direction.AxisDirection.POSITIVE);
	}
}
