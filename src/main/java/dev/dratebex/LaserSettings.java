/*
 * Holds one laser's configuration as mutable public fields and converts it to and from an NBT
 * compound. save writes every field, and writes the four item stacks only when they hold
 * something. load starts from a fresh instance's defaults, falls back per key when a key is
 * absent, and clamps numbers into fixed ranges, so partial or out-of-range tags still give usable
 * settings. The mode and the trajectory flag are kept consistent through setMode, which load
 * relies on.
 */
package dev.dratebex;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class LaserSettings {
    public int mode = 1;
    public double simpleDistance = 15.0;
    public double markerScale = 1.5;
    /**
     * trajectory starts false, which matches the default mode 1.
     */
    public boolean power = true, line = true, trajectoryLine = true, automatic = true, trajectory;
    public CompoundTag automaticData = new CompoundTag(), muzzleData = new CompoundTag();
    public double muzzleSpeed = 80, gravity = 20, duration = 20, muzzleOffset;
    public int color = 0xFF922E;
    public ItemStack first = ItemStack.EMPTY, second = ItemStack.EMPTY, modeFirst = ItemStack.EMPTY, modeSecond = ItemStack.EMPTY;

    /** Keeps the trajectory flag in step with the mode. */
    public void setMode(int value) { mode = Math.clamp(value, 0, 2); trajectory = mode == 2; }
    /**
     * True when either of first or second holds an item; the modeFirst/modeSecond pair is checked
     * separately by hasModeSignal.
     */
    public boolean hasSignal() { return !first.isEmpty() || !second.isEmpty(); }
    public boolean hasModeSignal() { return !modeFirst.isEmpty() || !modeSecond.isEmpty(); }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag data = new CompoundTag();
        // Writes 2 whenever trajectory is set, even if mode was assigned directly, so load
        // restores trajectory mode through setMode.
        data.putInt("mode", trajectory ? 2 : mode);
        data.putDouble("simpleDistance", simpleDistance);
        data.putDouble("markerScale", markerScale);
        data.putBoolean("power", power);
        data.putBoolean("line", line);
        data.putBoolean("trajectoryLine", trajectoryLine);
        data.putInt("color", color);
        data.putBoolean("trajectory", trajectory);
        data.putBoolean("automatic", automatic);
        // Deep copies keep later edits to the live compounds out of the returned tag.
        data.put("automaticData", automaticData.copy());
        data.put("muzzleData", muzzleData.copy());
        data.putDouble("muzzleSpeed", muzzleSpeed);
        data.putDouble("gravity", gravity);
        data.putDouble("duration", duration);
        data.putDouble("muzzleOffset", muzzleOffset);
        // Empty stacks are omitted; load then reads the missing key as an empty compound, which
        // parseOptional turns back into an empty stack.
        if (!modeFirst.isEmpty()) data.put("modeFirst", modeFirst.save(registries));
        if (!modeSecond.isEmpty()) data.put("modeSecond", modeSecond.save(registries));
        if (!first.isEmpty()) data.put("first", first.save(registries));
        if (!second.isEmpty()) data.put("second", second.save(registries));
        return data;
    }

    public static LaserSettings load(CompoundTag data, HolderLookup.Provider registries) {
        LaserSettings settings = new LaserSettings();
        // An absent boolean key means true, so older tags keep these options on.
        settings.power = !data.contains("power") || data.getBoolean("power");
        settings.line = !data.contains("line") || data.getBoolean("line");
        settings.trajectoryLine = !data.contains("trajectoryLine") || data.getBoolean("trajectoryLine");
        // The mask keeps only the low 24 RGB bits, e.g. 0xFFFF922E becomes 0xFF922E.
        settings.color = data.contains("color") ? data.getInt("color") & 0xFFFFFF : 0xFF922E;
        // Used only when "mode" is absent: a stored true trajectory flag gives 2, false or missing
        // gives 1.
        int legacyMode = data.contains("trajectory") ? (data.getBoolean("trajectory") ? 2 : 1) : 1;
        // setMode clamps and derives the flag, e.g. a stored mode of 5 becomes 2 with trajectory
        // true; the saved "trajectory" boolean is never copied into the field directly.
        settings.setMode(data.contains("mode") ? data.getInt("mode") : legacyMode);
        settings.simpleDistance = bounded(data, "simpleDistance", 15.0,
                1.0, 100.0);
        settings.markerScale = bounded(data, "markerScale", 1.5,
                0.25, 5.0);
        settings.automatic = !data.contains("automatic")
                || data.getBoolean("automatic");
        // getCompound yields an empty compound for a missing key, so these fields are never null
        // after load.
        settings.automaticData = data.getCompound("automaticData").copy();
        settings.muzzleData = data.getCompound("muzzleData").copy();
        settings.muzzleSpeed = bounded(data, "muzzleSpeed", 80, 1, 400);
        settings.gravity = bounded(data, "gravity", 20, 0, 80);
        settings.duration = bounded(data, "duration", 20, 1, 120);
        settings.muzzleOffset = bounded(data, "muzzleOffset", 0, 0, 32);
        settings.first = ItemStack.parseOptional(registries, data.getCompound("first"));
        settings.second = ItemStack.parseOptional(registries, data.getCompound("second"));
        settings.modeFirst = ItemStack.parseOptional(registries, data.getCompound("modeFirst"));
        settings.modeSecond = ItemStack.parseOptional(registries, data.getCompound("modeSecond"));
        return settings;
    }

    /**
     * A missing key gives the fallback; a NaN or infinite value also gives the fallback instead of
     * being clamped; anything else is clamped, e.g. muzzleSpeed 500 becomes 400 and gravity -3
     * becomes 0.
     */
    private static double bounded(CompoundTag data, String key, double fallback,
            double minimum, double maximum) {
        double value = data.contains(key) ? data.getDouble(key) : fallback;
        return Double.isFinite(value) ? Math.clamp(value, minimum, maximum) : fallback;
    }
}
