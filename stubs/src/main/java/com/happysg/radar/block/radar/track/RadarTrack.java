// Stand-in for Create Radar's RadarTrack (not served here): only what the mod calls.
package com.happysg.radar.block.radar.track;

import java.awt.Color;

import net.minecraft.world.phys.Vec3;

/** One contact seen by a radar at a scan time. */
public record RadarTrack(String id, Vec3 position, Vec3 velocity, long scannedTime, TrackCategory trackCategory,
                         String entityType, float entityHeight) {
    public float getEnityHeight() {
        return this.entityHeight;
    }

    public Color getColor() {
        return new Color(this.trackCategory.color());
    }
}
