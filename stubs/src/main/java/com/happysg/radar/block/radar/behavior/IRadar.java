// Stand-in for Create Radar's IRadar (not served here): only what the mod calls.
package com.happysg.radar.block.radar.behavior;

import com.happysg.radar.block.radar.track.RadarTrack;

import java.util.Collection;

import net.minecraft.core.BlockPos;

/** A radar block entity: whether it runs, what it currently tracks, where it is and how far it sees. */
public interface IRadar {
    boolean isRunning();

    Collection<RadarTrack> getTracks();

    BlockPos getWorldPos();

    double getRange();
}
