/*
 * Finds a track category's display colour by building a throwaway RadarTrack and reading its
 * colour. When the friendly setter exists, it is called through reflection first.
 */
package dev.dratebex.client;

import com.happysg.radar.block.radar.track.RadarTrack;
import com.happysg.radar.block.radar.track.TrackCategory;

import java.lang.reflect.Method;

import net.minecraft.world.phys.Vec3;

/** Looks up Radar contact colours by track category. */
final class RadarContactColors {
    /**
     * Looked up once. It is null when RadarTrack has no public setFriendly(boolean); in that case
     * the friendly flag has no effect.
     */
    private static final Method FRIENDLY;

    static {
        Method value;
        try {
            value = RadarTrack.class.getMethod("setFriendly", boolean.class);
        } catch (NoSuchMethodException ignored) {
            value = null;
        }
        FRIENDLY = value;
    }

    static int color(String name, boolean friendly) {
        TrackCategory category;
        try {
            // Names that are not TrackCategory constants return a fixed fallback colour.
            category = TrackCategory.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return 0xCCD7DF;
        }
        RadarTrack track = new RadarTrack("", Vec3.ZERO, Vec3.ZERO, 0L, category, "", 0.0f);
        if (FRIENDLY != null) {
            try {
                FRIENDLY.invoke(track, friendly);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Radar color interface failed", error);
            }
        }
        // Alpha is masked off, leaving a 24-bit RGB value.
        return track.getColor().getRGB() & 0xFFFFFF;
    }
}
