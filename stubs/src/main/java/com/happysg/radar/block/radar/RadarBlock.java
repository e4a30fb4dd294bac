// Stand-in for Create Radar's RadarBlock (not served here): only what the mod calls.
package com.happysg.radar.block.radar;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.controller.networkcontroller.NetworkFiltererBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A radar; its block entity sweeps every server tick. Host rule for networks: a radar placed next to a
 * network controller becomes that controller's network radar ({@code NetworkData.Group.radarPos}), so the
 * controller is placed first.
 */
public class RadarBlock extends Block implements EntityBlock {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("create_radar", "radar");

    public RadarBlock(final Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState,
                           final boolean movedByPiston) {
        if (!(level instanceof ServerLevel server) || oldState.is(this)) return;
        for (final Direction direction : Direction.values()) {
            final BlockPos controller = pos.relative(direction);
            if (server.getBlockEntity(controller) instanceof NetworkFiltererBlockEntity) {
                NetworkData.get(server).getOrCreateGroup(server.dimension(), controller).radarPos = pos.immutable();
                return;
            }
        }
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new RadarBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                  final BlockEntityType<T> type) {
        if (level.isClientSide) return null;
        return (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof RadarBlockEntity radar) radar.sweep();
        };
    }
}
