/*
 * Extends Create's brass sliding door with a screen-side count and a lock, and reports removal to
 * CabinManager. While locked, empty-hand use, redstone updates and open requests through setOpen
 * are ignored; closing still goes through. Sneaking also blocks use. When DrateBex.splitDoor
 * reports a split door, the model is hidden, the outline is always that of a closed door, and
 * collision vanishes while open.
 */
package dev.dratebex;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlock;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// Create's brass sliding door with a lock and a screen-side count.
public final class CockpitDoor extends SlidingDoorBlock {
    // Number of screen sides, 0-3.
    public static final IntegerProperty SIDES = IntegerProperty.create("screen_sides", 0, 3);
    /**
     * Shared with CockpitTrapdoor, which reads this same property.
     */
    public static final BooleanProperty LOCKED = BooleanProperty.create("cockpit_locked");

    public CockpitDoor() {
        // Default: follows the brass door's folding setting.
        this(false);
    }

    // forcePlainDoor disables folding regardless of the brass door's setting.
    public CockpitDoor(boolean forcePlainDoor) {
        // Copies the brass door's properties and block set type; folding applies only when it is
        // not forced off and the brass door itself folds.
        super(
            BlockBehaviour.Properties.ofFullCopy(AllBlocks.BRASS_DOOR.get()),
            AllBlocks.BRASS_DOOR.get().type(),
            !forcePlainDoor && AllBlocks.BRASS_DOOR.get().isFoldingDoor()
        );
        // New doors start with no screen sides and unlocked.
        registerDefaultState(
            defaultBlockState().setValue(SIDES, 0).setValue(LOCKED, false)
        );
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Parent properties are registered first, then these two are added alongside them.
        builder.add(SIDES, LOCKED);
    }

    @Override
    public BlockEntityType<? extends SlidingDoorBlockEntity> getBlockEntityType() {
        // This mod's entity type replaces Create's default for the sliding door.
        return DrateBex.DOOR_ENTITY.get();
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit
    ) {
        // A locked or sneak click is consumed with SUCCESS without moving the door.
        if (!state.getValue(LOCKED) && !player.isShiftKeyDown())
            return super.useWithoutItem(state, level, pos, player, hit);
        return InteractionResult.SUCCESS; // fail silently
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Server side only, and only when the block really changes to something else; opening or
        // locking keeps the same block and doesn't count.
        if (!level.isClientSide && !newState.is(this))
            CabinManager.broken(level, pos);
        super.onRemove(oldState, level, pos, newState, moved);
    }

    // Split doors are drawn by the display instead of the door model.
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return DrateBex.splitDoor(state)
            ? RenderShape.INVISIBLE : super.getRenderShape(state);
    }

    @Override
    public VoxelShape getShape(
        BlockState state, BlockGetter level, BlockPos pos, CollisionContext context
    ) {
        // Non-split doors keep Create's shape unchanged.
        if (!DrateBex.splitDoor(state)) return super.getShape(state, level, pos, context);
        // Split doors always use the footprint of a closed, visible door.
        return super.getShape(
            state.setValue(OPEN, false).setValue(VISIBLE, true), level, pos, context);
    }

    @Override
    public VoxelShape getCollisionShape(
        BlockState state, BlockGetter level, BlockPos pos, CollisionContext context
    ) {
        // A split door collides only while closed, then with the same box as its outline.
        return DrateBex.splitDoor(state)
            ? state.getValue(OPEN) ? Shapes.empty() : getShape(state, level, pos, context)
            : super.getCollisionShape(state, level, pos, context);
    }

    @Override
    public void neighborChanged(
        BlockState state, Level level, BlockPos pos, Block block, BlockPos neighbor, boolean moved
    ) {
        if (state.getValue(LOCKED)) return; // ignore redstone
        super.neighborChanged(state, level, pos, block, neighbor, moved);
    }

    @Override
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        // Only opening is refused; a close request while locked still passes through.
        if (open && state.getValue(LOCKED)) return; // ignore other sources
        super.setOpen(entity, level, state, pos, open);
    }
}
