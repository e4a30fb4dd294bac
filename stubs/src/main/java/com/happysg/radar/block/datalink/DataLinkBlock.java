// Stand-in for Create Radar's DataLinkBlock (not served here): only what the mod calls.
package com.happysg.radar.block.datalink;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A data link: placed on a block face (FACING points away from that block), styled by what it links. */
public class DataLinkBlock extends Block implements EntityBlock {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("create_radar", "data_link");
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final EnumProperty<LinkStyle> LINK_STYLE = EnumProperty.create("link_style", LinkStyle.class);

    public DataLinkBlock(final Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LINK_STYLE);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        return this.defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new DataLinkBlockEntity(DataLinkBlockEntity.TYPE, pos, state);
    }

    public enum LinkStyle implements StringRepresentable {
        DEFAULT,
        RADAR;

        @Override
        public String getSerializedName() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }
}
