// Stand-in for Create Radar's RadarWarningReceiverBlock (not served here): only what the mod calls.
package com.happysg.radar.block.arad.rwr;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A radar warning receiver block. */
public class RadarWarningReceiverBlock extends Block implements EntityBlock {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("create_radar", "radar_warning_receiver");

    public RadarWarningReceiverBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new RadarWarningReceiverBlockEntity(pos, state);
    }
}
