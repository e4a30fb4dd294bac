// Stand-in for Create Radar's TrackCategory (not served here): only what the mod calls.
package com.happysg.radar.block.radar.track;

/** What a radar track is; each kind has its display colour (RGB). */
public enum TrackCategory {
    PLAYER(0x4CA6FF),
    MOB(0xFF5A4C),
    PROJECTILE(0xFFB23F),
    SABLE(0x7CE05A),
    MISC(0xC8C8C8);

    private final int color;

    TrackCategory(final int color) {
        this.color = color;
    }

    public int color() {
        return this.color;
    }
}
