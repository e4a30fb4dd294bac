// Stand-in for Create Radar's NetworkFiltererBlockEntity (not served here): only what the mod calls.
package com.happysg.radar.block.controller.networkcontroller;

import com.happysg.radar.block.behavior.networks.NetworkData;
import com.happysg.radar.block.radar.track.RadarTrack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A network controller. The mod reaches {@code safeZones} and
 * {@code receiveSelectedTargetFromMonitor} by reflection to lock a target.
 */
public class NetworkFiltererBlockEntity extends BlockEntity {
    /** Valid for the block registered as {@link NetworkFiltererBlock#ID} (registered before this class loads). */
    public static final BlockEntityType<NetworkFiltererBlockEntity> TYPE = BlockEntityType.Builder.of(
            NetworkFiltererBlockEntity::new, BuiltInRegistries.BLOCK.get(NetworkFiltererBlock.ID)).build(null);

    private List<Object> safeZones = new ArrayList<>();

    public NetworkFiltererBlockEntity(final BlockPos pos, final BlockState state) {
        this(TYPE, pos, state);
    }

    public NetworkFiltererBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    /** Locks the track (null clears the lock) in this controller's network and keeps the monitor's safe zones. */
    public void receiveSelectedTargetFromMonitor(final RadarTrack track, final List<?> zones) {
        this.safeZones = new ArrayList<>(zones);
        if (this.level instanceof ServerLevel server) {
            NetworkData.get(server).getOrCreateGroup(server.dimension(), this.worldPosition).selectedTargetId =
                    track == null ? null : track.id();
        }
        this.setChanged();
    }
}
