// Stand-in for Minecraft's DoubleHighBlockItem (not served here): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Needs the block above the placement free too; the block's setPlacedBy places the upper half. */
public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        // Minecraft clears the space above here instead of requiring air.
        if (!context.getLevel().getBlockState(context.getClickedPos().above()).isAir()) return false;
        return super.placeBlock(context, state);
    }
}
