// Stand-in for Create Radar's DataLinkBlockItem (not served here): only what the mod calls.
package com.happysg.radar.block.datalink;

import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The data link item. A click on a network controller pairs it: the controller's position and dimension go
 * into its custom data ("SelectedFiltererPos", "SelectedDimension"); a click elsewhere places the link.
 */
public class DataLinkBlockItem extends BlockItem {
    public DataLinkBlockItem(final Block block, final Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final Level level = context.getLevel();
        final BlockPos pos = context.getClickedPos();
        if (!(level.getBlockState(pos).getBlock() instanceof NetworkFiltererBlock)) return super.useOn(context);
        final ItemStack stack = context.getItemInHand();
        final CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.put("SelectedFiltererPos", NbtUtils.writeBlockPos(pos));
        tag.putString("SelectedDimension", level.dimension().location().toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
