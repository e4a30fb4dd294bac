// Stand-in for Create Radar's NetworkFiltererBlock (not served here): only what the mod calls.
package com.happysg.radar.block.controller.networkcontroller;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A network controller: the block whose position names a radar network (see NetworkData). */
public class NetworkFiltererBlock extends Block implements EntityBlock {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("create_radar", "network_controller");

    public NetworkFiltererBlock(final Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new NetworkFiltererBlockEntity(pos, state);
    }
}
