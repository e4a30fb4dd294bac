// Stand-in for Create Radar's DetectionConfig (not served here): only what the mod calls.
package com.happysg.radar.block.behavior.networks.config;

import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.block.radar.track.TrackCategory;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/** Which track categories a network reports; a category missing from the tag is reported. */
public final class DetectionConfig {
    public static final DetectionConfig DEFAULT = new DetectionConfig(EnumSet.allOf(TrackCategory.class));

    private final Set<TrackCategory> detected;

    private DetectionConfig(final Set<TrackCategory> detected) {
        this.detected = detected;
    }

    /** Reads one boolean per category, keyed by its lower-case name. */
    public static DetectionConfig fromTag(final CompoundTag tag) {
        final EnumSet<TrackCategory> detected = EnumSet.noneOf(TrackCategory.class);
        for (final TrackCategory category : TrackCategory.values()) {
            final String key = category.name().toLowerCase(Locale.ROOT);
            if (!tag.contains(key) || tag.getBoolean(key)) detected.add(category);
        }
        return new DetectionConfig(detected);
    }

    public boolean test(final RadarTrack track) {
        return this.detected.contains(track.trackCategory());
    }
}
