// Stand-in for Create Big Cannons's BigCannonBarrelBlock (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;

import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;

/** A big cannon barrel block; a click with a powder charge or shell item loads that block into it while it is empty. */
public class BigCannonBarrelBlock extends Block implements EntityBlock {
    /** Its block-entity type, made with the block and registered beside it. */
    public final BlockEntityType<BigCannonBarrelBlockEntity> type = BlockEntityType.Builder
            .<BigCannonBarrelBlockEntity>of((pos, state) -> new BigCannonBarrelBlockEntity(this.type, pos, state), this).build(null);

    public BigCannonBarrelBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return type.create(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos,
                                              final Player player, final InteractionHand hand, final BlockHitResult hit) {
        if (!(stack.getItem() instanceof BlockItem item)
                || !(item.getBlock() instanceof BigCannonPropellantBlock || item.getBlock() instanceof ProjectileBlock)
                || !(level.getBlockEntity(pos) instanceof BigCannonBarrelBlockEntity barrel)
                || !barrel.cannonBehavior().block().state().isAir()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            barrel.cannonBehavior().loadBlock(new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, item.getBlock().defaultBlockState(), null));
            barrel.setChanged();
            if (!player.getAbilities().instabuild) stack.shrink(1);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
