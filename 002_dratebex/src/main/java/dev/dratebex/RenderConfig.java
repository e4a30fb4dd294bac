/*
 * Declares the mod's configuration, which the static initializer builds once into SPEC. It holds a
 * low-performance toggle, a screenEffects section of display-surface filter values and a hud
 * section. experimental() turns the toggle into the choice of renderer. filterState copies every
 * filter and HUD value into an NBT compound that RenderControl sends to players. Values can only
 * be read after SPEC has loaded, so both methods check isLoaded first.
 */
package dev.dratebex;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class RenderConfig {
    /**
     * Built last, after every define call; the value fields below become readable only once this
     * spec is loaded.
     */
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue LOW_PERFORMANCE;
    public static final ModConfigSpec.BooleanValue HUD_AUTO_BRIGHTNESS;
    public static final ModConfigSpec.DoubleValue TINT_STRENGTH;
    public static final ModConfigSpec.DoubleValue BRIGHTNESS, CONTRAST, BLACK_LIFT;
    public static final ModConfigSpec.DoubleValue PIXEL_STRENGTH, SCANLINE_STRENGTH, EDGE_STRENGTH;
    public static final ModConfigSpec.IntValue HUD_SATURATION, HUD_OPACITY, SEAM_OPACITY;
    public static final ModConfigSpec.IntValue PIXEL_DENSITY, SCANLINE_DENSITY;
    static {
        // push and pop nest the keys between them, so seamOpacity is stored as
        // screenEffects.seamOpacity and saturation as hud.saturation.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        LOW_PERFORMANCE = b.comment("Low-performance mode: whole-cabin transparency, doors interlocked, no open cabins or screen filters. False uses the default display-surface renderer.").define("lowPerformanceMode", false);
        b.comment("Screen-only filter. Unavailable in lowPerformanceMode. All values are controlled by the server; ordinary world, door openings and HUD are unaffected.").push("screenEffects");
        SEAM_OPACITY = b.comment("Powered-on hexagon seam visibility for all cabins. Does not change power animations.").defineInRange("seamOpacity", 0, 0, 100);
        // Fraction from 0 to 1; RenderControl sets it as a percent divided by 100, so a request of
        // 40 stores 0.4.
        TINT_STRENGTH = b.defineInRange("tintStrength", 0.0, 0.0, 1.0);
        BRIGHTNESS = b.comment("Brightness multiplier on display surfaces; 1 = unchanged.").defineInRange("brightness", 1.0, .5, 1.5);
        CONTRAST = b.comment("Contrast multiplier on display surfaces; 1 = unchanged.").defineInRange("contrast", 1.0, .5, 1.5);
        BLACK_LIFT = b.comment("Lift dark areas slightly to retain visibility.").defineInRange("blackLift", 0.0, 0.0, 0.15);
        // Integer count stored as is; filterState copies it under the key pixelDensity, not
        // pixelsPerBlock.
        PIXEL_DENSITY = b.comment("Pixel cells per block face.").defineInRange("pixelsPerBlock", 96, 8, 256);
        PIXEL_STRENGTH = b.defineInRange("pixelStrength", 0.0, 0.0, 1.0);
        SCANLINE_DENSITY = b.defineInRange("scanlinesPerBlock", 64, 8, 256);
        SCANLINE_STRENGTH = b.defineInRange("scanlineStrength", 0.0, 0.0, 1.0);
        EDGE_STRENGTH = b.defineInRange("edgeStrength", 0.0, 0.0, 1.0);
        b.pop();
        b.comment("HUD appearance, shared server settings. Applies in both rendering modes.").push("hud");
        HUD_SATURATION = b.comment("HUD saturation percent: 0 greyscale, 100 original palette; independent of opacity and brightness.").defineInRange("saturation", 75, 0, 150);
        HUD_OPACITY = b.comment("Overall HUD opacity including radar target marks; 0 hides HUD, 100 retains original coverage.").defineInRange("opacity", 100, 0, 100);
        HUD_AUTO_BRIGHTNESS = b.comment("Adapt HUD brightness to exterior world sky/block light, with smooth transitions. Existing cabin brightness is the base value.").define("autoBrightness", true);
        b.pop();
        SPEC = b.build();
    }
    /**
     * Returns true, meaning the display-surface renderer, while the spec is still unloaded, so
     * LOW_PERFORMANCE is never read early; after loading it is the inverse of the toggle.
     */
    public static boolean experimental() { return !SPEC.isLoaded() || !LOW_PERFORMANCE.get(); }
    /**
     * Always adds a screenFilter child to the given tag; before the spec loads that child is
     * empty, so a reader finds none of the keys below.
     */
    public static void filterState(CompoundTag tag) {
        CompoundTag filter = new CompoundTag();
        if (SPEC.isLoaded()) {
            // Doubles are narrowed to floats for the tag, while integer and boolean settings keep
            // their types.
            filter.putFloat("tintStrength", TINT_STRENGTH.get().floatValue());
            filter.putInt("seamOpacity", SEAM_OPACITY.get());
            filter.putFloat("brightness", BRIGHTNESS.get().floatValue());
            filter.putFloat("contrast", CONTRAST.get().floatValue());
            filter.putFloat("blackLift", BLACK_LIFT.get().floatValue());
            filter.putFloat("pixelStrength", PIXEL_STRENGTH.get().floatValue());
            filter.putFloat("scanlineStrength", SCANLINE_STRENGTH.get().floatValue());
            filter.putFloat("edgeStrength", EDGE_STRENGTH.get().floatValue());
            filter.putInt("hudSaturation", HUD_SATURATION.get());
            filter.putInt("hudOpacity", HUD_OPACITY.get());
            filter.putBoolean("hudAutoBrightness", HUD_AUTO_BRIGHTNESS.get());
            filter.putInt("pixelDensity", PIXEL_DENSITY.get());
            filter.putInt("scanlineDensity", SCANLINE_DENSITY.get());
        }
        tag.put("screenFilter", filter);
    }
}
