// Stand-in for Create Big Cannons's CannonMountBlock (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.cannon_mount;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;

/**
 * A cannon mount, facing the way the player placing it looks. A bare-hand click while it carries no cannon
 * assembles the cannon built on top of it along its facing into a contraption entity it controls.
 */
public class CannonMountBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /** Its block-entity type, made with the block and registered beside it. */
    public final BlockEntityType<CannonMountBlockEntity> type = BlockEntityType.Builder
            .<CannonMountBlockEntity>of((pos, state) -> new CannonMountBlockEntity(this.type, pos, state), this).build(null);

    public CannonMountBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.create(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof CannonMountBlockEntity mount)
                || mount.getContraption() != null && !mount.getContraption().isRemoved()) return InteractionResult.PASS;
        if (!level.isClientSide) {
            mount.contraption = new ControlledContraptionEntity(level, pos,
                    MountedBigCannonContraption.assemble(level, pos.above(), state.getValue(FACING)));
            level.addFreshEntity(mount.contraption);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
