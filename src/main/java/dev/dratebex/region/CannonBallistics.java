package dev.dratebex.region;

import net.minecraft.nbt.CompoundTag;

/**
 * A cannon's shot as the aiming projector uses it: muzzle speed and gravity, the muzzle position
 * (x, y, z) and its forward direction (dx, dy, dz) in contraption-local space. When not ready,
 * status says why.
 */
public record CannonBallistics(boolean ready, String status, double speed, double gravity,
                               double x, double y, double z, double dx, double dy, double dz) {
    /**
     * Every number is zero, and only the status says why.
     */
    public static CannonBallistics unavailable(String status) {
        return new CannonBallistics(false, status, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** An empty tag reads as not ready with an empty status. */
    public static CannonBallistics load(CompoundTag tag) {
        // Missing keys read as false, an empty string or 0, so a partial tag still loads.
        return new CannonBallistics(tag.getBoolean("ready"), tag.getString("status"),
                tag.getDouble("speed"), tag.getDouble("gravity"),
                tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"),
                tag.getDouble("dx"), tag.getDouble("dy"), tag.getDouble("dz"));
    }

    public CompoundTag save() {
        // Writes the same keys that load reads, so save followed by load gives back the same
        // values.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("ready", ready);
        tag.putString("status", status);
        tag.putDouble("speed", speed);
        tag.putDouble("gravity", gravity);
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putDouble("dx", dx);
        tag.putDouble("dy", dy);
        tag.putDouble("dz", dz);
        return tag;
    }
}
