package dev.dratebex;

import net.minecraft.nbt.CompoundTag;

/** Wireless flags default to enabled unless the tag carries the current version stamp and the key. */
public final class WirelessPulseDefaults {
    public static final boolean ENABLED = true;
    public static final int VERSION = 2;
    public static final String KEY = "wirelessDefaultsVersion";

    /**
     * Tags without the current version stamp, or missing the key, read as enabled, so older saves
     * default the flag on.
     */
    public static boolean read(CompoundTag tag, String key) {
        return tag.getInt(KEY) >= VERSION && tag.contains(key) ? tag.getBoolean(key) : ENABLED;
    }
    public static void stamp(CompoundTag tag) { tag.putInt(KEY, VERSION); }
    private WirelessPulseDefaults() { }
}
