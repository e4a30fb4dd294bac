// Stand-in for Minecraft's TrapDoorBlock (not served here): only what the mod calls.
package net.minecraft.world.level.block;

import java.util.function.BiConsumer;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A one-block hatch: a 3-pixel slab at the bottom or top when closed, against FACING's back when open. */
public class TrapDoorBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    private final BlockSetType type;

    public TrapDoorBlock(BlockSetType type, Properties properties) {
        super(properties);
        this.type = type;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPEN, false)
                .setValue(HALF, Half.BOTTOM).setValue(POWERED, false).setValue(WATERLOGGED, false));
    }

    @Override
    public MapCodec<? extends TrapDoorBlock> codec() {
        return simpleCodec(properties -> new TrapDoorBlock(type, properties));
    }

    protected BlockSetType getType() {
        return type;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, HALF, POWERED, WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // WATERLOGGED is never set here; Minecraft sets it when the placed position holds water,
        // and also takes the else branch when the click replaces the clicked block.
        BlockState state = defaultBlockState();
        Direction face = context.getClickedFace();
        BlockPos pos = context.getClickedPos();
        if (face.getAxis() != Direction.Axis.Y) {
            boolean top = context.getClickLocation().y - pos.getY() > 0.5;
            state = state.setValue(FACING, face).setValue(HALF, top ? Half.TOP : Half.BOTTOM);
        } else {
            state = state.setValue(FACING, context.getHorizontalDirection().getOpposite())
                    .setValue(HALF, face == Direction.UP ? Half.BOTTOM : Half.TOP);
        }
        if (context.getLevel().hasNeighborSignal(pos)) state = state.setValue(OPEN, true).setValue(POWERED, true);
        return state;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!type.canOpenByHand()) return InteractionResult.PASS;
        toggle(state, level, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private void toggle(BlockState state, Level level, BlockPos pos, Player player) {
        BlockState next = state.cycle(OPEN);
        level.setBlock(pos, next, UPDATE_CLIENTS);
        playSound(player, level, pos, next.getValue(OPEN));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (level.isClientSide) return;
        boolean powered = level.hasNeighborSignal(pos);
        if (powered == state.getValue(POWERED)) return;
        if (state.getValue(OPEN) != powered) {
            state = state.setValue(OPEN, powered);
            playSound(null, level, pos, powered);
        }
        level.setBlock(pos, state.setValue(POWERED, powered), UPDATE_CLIENTS);
    }

    @Override
    protected void onExplosionHit(BlockState state, Level level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> dropConsumer) {
        // Minecraft also requires the set type to allow opening by wind charges; this stub toggles
        // any unpowered trapdoor hit by a triggering explosion.
        if (explosion.getBlockInteraction() == Explosion.BlockInteraction.TRIGGER_BLOCK && !level.isClientSide
                && !state.getValue(POWERED)) toggle(state, level, pos, null);
        super.onExplosionHit(state, level, pos, explosion, dropConsumer);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (!state.getValue(OPEN)) return DoorBlock.panel(state.getValue(HALF) == Half.TOP ? Direction.UP : Direction.DOWN);
        return DoorBlock.panel(state.getValue(FACING).getOpposite());
    }

    /** The hatch sound (accepted, nothing plays here). */
    protected void playSound(Player player, Level level, BlockPos pos, boolean open) {
    }
}
