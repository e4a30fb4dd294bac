/*
 * Copper trapdoor that carries the display face mask and the lock shared with CockpitDoor, and
 * creates a DrateBex.DisplayEntity for each placed block. When locked, empty-hand use, redstone
 * and trigger-type explosions are ignored; sneaking also blocks use. Removal is reported to
 * CabinManager as with the door. attached and plane give the face the trapdoor rests against and
 * pass its axis sign to TrapdoorGeometry.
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
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.BlockHitResult;

// Lockable trapdoor that also hosts a display entity.
public final class CockpitTrapdoor extends TrapDoorBlock implements EntityBlock {
    /**
     * Rebuilds the block from its Properties through the one-argument constructor.
     */
    public static final MapCodec<CockpitTrapdoor> CODEC = simpleCodec(CockpitTrapdoor::new);

    public CockpitTrapdoor() {
        // noOcclusion keeps neighbouring faces rendered next to the thin trapdoor.
        this(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion());
    }

    public CockpitTrapdoor(BlockBehaviour.Properties properties) {
        // The copper block set supplies the sounds and allows opening by hand.
        super(BlockSetType.COPPER, properties);
        // New trapdoors start with no faces and unlocked.
        registerDefaultState(defaultBlockState()
            .setValue(DrateBex.DisplayBlock.FACES, 0)
            .setValue(CockpitDoor.LOCKED, false));
    }

    @Override
    public MapCodec<CockpitTrapdoor> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(DrateBex.DisplayBlock.FACES, CockpitDoor.LOCKED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DrateBex.DisplayEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit
    ) {
        // Same rule as CockpitDoor: locked or sneaking consumes the click without toggling.
        if (!state.getValue(CockpitDoor.LOCKED) && !player.isShiftKeyDown())
            return super.useWithoutItem(state, level, pos, player, hit);
        return InteractionResult.SUCCESS; // fail silently
    }

    // Locked trapdoors ignore redstone.
    @Override
    protected void neighborChanged(
        BlockState state, Level level, BlockPos pos, Block block, BlockPos neighbor, boolean moved
    ) {
        if (!state.getValue(CockpitDoor.LOCKED))
            super.neighborChanged(state, level, pos, block, neighbor, moved);
    }

    @Override
    protected void onExplosionHit(
        BlockState state, Level level, BlockPos pos, Explosion explosion,
        BiConsumer<ItemStack, BlockPos> dropConsumer
    ) {
        // Explosions with any other block interaction still reach the default handling.
        if (state.getValue(CockpitDoor.LOCKED)
            && explosion.getBlockInteraction()
                == Explosion.BlockInteraction.TRIGGER_BLOCK)
            return; // locked: explosions set to trigger blocks can't flip it
        super.onExplosionHit(state, level, pos, explosion, dropConsumer);
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a real replacement on the server counts; toggling or locking keeps the same block.
        if (!level.isClientSide && !newState.is(this))
            CabinManager.broken(level, pos);
        super.onRemove(oldState, level, pos, newState, moved);
    }

    // Attached face and hinge plane. Geometry: see TrapdoorGeometry.
    public static Direction attached(BlockState state) {
        // Open: the side opposite FACING, so an open trapdoor facing north is attached to the
        // south face. Closed: UP for the top half, DOWN for the bottom half.
        return state.getValue(OPEN)
            ? state.getValue(FACING).getOpposite()
            : state.getValue(HALF) == Half.TOP
                ? Direction.UP
                : Direction.DOWN;
    }

    public static double plane(BlockState state, Direction corner) {
        // Both directions are reduced to whether they point along the positive axis before
        // TrapdoorGeometry picks the plane.
        return TrapdoorGeometry.plane(
            attached(state).getAxisDirection() == Direction.AxisDirection.POSITIVE,
            corner.getAxisDirection() == Direction.AxisDirection.POSITIVE);
    }
}
