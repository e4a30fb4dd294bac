package dev.dratebex;

import dev.dratebex.region.ThinGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A display one pixel thick, lying against the side named by ATTACHED_FACE. It keeps the
 * display's FACES and DisplayEntity; only the two faces on its attached axis can show a screen.
 */
public final class ThinDisplayBlock extends DrateBex.DisplayBlock {
	public static final DirectionProperty ATTACHED_FACE = DirectionProperty.create("attached_face", Direction.values());

	public ThinDisplayBlock() {
		super(Properties.of().strength(2f).noOcclusion());
		// The default lies on the floor of the block space.
		registerDefaultState(defaultBlockState().setValue(ATTACHED_FACE, Direction.DOWN));
	}

	@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(ATTACHED_FACE);
	}

	/** Lies against the block that was clicked. */
	@Override public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Clicking the top of a block gives an UP clicked face, so the display is attached DOWN
		// and lies on that block.
		return defaultBlockState().setValue(ATTACHED_FACE, context.getClickedFace().getOpposite());
	}

	@Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		Direction attached = state.getValue(ATTACHED_FACE);
		boolean positive = attached.getAxisDirection() == Direction.AxisDirection.POSITIVE;
		// ThinGeometry gives fractions of a block; times 16 they become Block.box pixel units, so
		// 0.5 becomes 8.
		double min = ThinGeometry.min(positive) * 16, max = ThinGeometry.max(positive) * 16;
		// The full box spans the two other axes; only the attached axis is thin.
		return switch (attached.getAxis()) {
			case X -> Block.box(min, 0, 0, max, 16, 16);
			case Y -> Block.box(0, min, 0, 16, max, 16);
			case Z -> Block.box(0, 0, min, 16, 16, max);
		};
	}

	/**
	 * Plane of the given side within the block, taken only from whether the attached side and the
	 * asked side point along the positive axis.
	 */
	public static double plane(BlockState state, Direction side) {
		// Only the two axis directions matter, so any side on the same axis gets the same plane.
		return ThinGeometry.plane(
				state.getValue(ATTACHED_FACE).getAxisDirection() == Direction.AxisDirection.POSITIVE,
				side.getAxisDirection() == Direction.AxisDirection.POSITIVE);
	}
}
