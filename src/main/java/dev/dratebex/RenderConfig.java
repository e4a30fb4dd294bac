/*
 * Defines the NeoForge server config through a builder in a static initializer and turns it into
 * SPEC. Options sit at the top level for the render mode, under screenEffects for display filters,
 * and under hud, with informationWindow0 to informationWindow2 nested there. filterState copies
 * the values into one "screenFilter" compound, and experimental gives the render mode. Both check
 * that SPEC is loaded before reading values. The value ranges here are checked again in
 * RenderControl.filterRequest, and the two must agree.
 */
package dev.dratebex;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Server rendering and HUD configuration. */
public final class RenderConfig {
    public static final ModConfigSpec.BooleanValue LOW_PERFORMANCE;
    public static final ModConfigSpec.BooleanValue HUD_AUTO_BRIGHTNESS;
    public static final ModConfigSpec.BooleanValue HUD_GAZE;
    public static final ModConfigSpec.BooleanValue HUD_WINDOWS;
    public static final ModConfigSpec.BooleanValue RADAR_WARNINGS;
    /**
     * Indexed [window][part]: part 0 is horizontal offset, 1 is vertical offset and 2 is size.
     */
    public static final ModConfigSpec.IntValue[][] WINDOW_CONTROLS = new ModConfigSpec.IntValue[3][3];
    public static final ModConfigSpec.DoubleValue TINT_STRENGTH;
    public static final ModConfigSpec.DoubleValue BRIGHTNESS;
    public static final ModConfigSpec.DoubleValue CONTRAST;
    public static final ModConfigSpec.DoubleValue BLACK_LIFT;
    public static final ModConfigSpec.DoubleValue PIXEL_STRENGTH;
    public static final ModConfigSpec.DoubleValue SCANLINE_STRENGTH;
    public static final ModConfigSpec.DoubleValue EDGE_STRENGTH;
    public static final ModConfigSpec.IntValue CABIN_LIGHT;
    public static final ModConfigSpec.IntValue HUD_SATURATION;
    public static final ModConfigSpec.IntValue HUD_OPACITY;
    public static final ModConfigSpec.IntValue SEAM_OPACITY;
    public static final ModConfigSpec.IntValue PIXEL_DENSITY;
    public static final ModConfigSpec.IntValue SCANLINE_DENSITY;
    public static final ModConfigSpec SPEC;

    static {
        // push and pop nest keys into sections, so each push must be matched by a pop before
        // build; the define calls between them take that section's path.
        var b = new ModConfigSpec.Builder();
        LOW_PERFORMANCE = b.comment("Low-performance mode: whole-cabin transparency, doors interlocked, no open cabins or screen filters. False uses the default display-surface renderer.").define("lowPerformanceMode", false);
        b.comment("Screen-only filter. Unavailable in lowPerformanceMode. All values are controlled by the server; ordinary world, door openings and HUD are unaffected.").push("screenEffects");
        SEAM_OPACITY = b.comment("Powered-on hexagon seam visibility for all cabins. Does not change power animations.").defineInRange("seamOpacity", 0, 0, 100);
        // tintStrength and the other 0 to 1 strengths are set from whole percents in RenderControl
        // (40 gives 0.4).
        TINT_STRENGTH = b.defineInRange("tintStrength", 0.0, 0.0, 1.0);
        // RenderControl accepts 50 to 150 and divides by 100, which covers exactly this 0.5 to 1.5
        // range.
        BRIGHTNESS = b.comment("Brightness multiplier on display surfaces; 1 = unchanged.").defineInRange("brightness", 1.0, 0.5, 1.5);
        CONTRAST = b.comment("Contrast multiplier on display surfaces; 1 = unchanged.").defineInRange("contrast", 1.1, 0.5, 1.5);
        CABIN_LIGHT = b.defineInRange("cabinLight", 80, 0, 100);
        // The range allows up to 0.15, but RenderControl multiplies its 0 to 100 input by 0.0004,
        // so edits from there reach at most 0.04.
        BLACK_LIFT = b.comment("Lift dark areas slightly to retain visibility.").defineInRange("blackLift", 0.0, 0.0, 0.15);
        // The config key is pixelsPerBlock, but filterState sends the value as "pixelDensity";
        // scanlinesPerBlock is likewise sent as "scanlineDensity".
        PIXEL_DENSITY = b.comment("Pixel cells per block face.").defineInRange("pixelsPerBlock", 96, 8, 256);
        PIXEL_STRENGTH = b.defineInRange("pixelStrength", 0.0, 0.0, 1.0);
        SCANLINE_DENSITY = b.defineInRange("scanlinesPerBlock", 64, 8, 256);
        SCANLINE_STRENGTH = b.defineInRange("scanlineStrength", 0.0, 0.0, 1.0);
        EDGE_STRENGTH = b.defineInRange("edgeStrength", 0.0, 0.0, 1.0);
        b.pop();
        b.comment("HUD appearance, shared server settings. Applies in both rendering modes.").push("hud");
        // Config keys differ from the NBT keys used by filterState and filterRequest
        // (informationWindows becomes hudWindows, gazeIndicator becomes hudGaze, saturation
        // becomes hudSaturation), so renaming one side needs the other updated.
        HUD_WINDOWS = b.define("informationWindows", true);
        RADAR_WARNINGS = b.define("radarWarnings", true);
        // Builds three identical subsections, informationWindow0 to informationWindow2; the offset
        // and size ranges are repeated literally in RenderControl.filterRequest.
        for (int i = 0; i < 3; i++) {
            b.push("informationWindow" + i);
            WINDOW_CONTROLS[i][0] = b.defineInRange("horizontalOffset", 0, -75, 75);
            WINDOW_CONTROLS[i][1] = b.defineInRange("verticalOffset", 0, -60, 60);
            WINDOW_CONTROLS[i][2] = b.defineInRange("size", 100, 40, 200);
            b.pop();
        }
        HUD_GAZE = b.comment("Show a gaze indicator at the player crosshair on the HUD sphere.").define("gazeIndicator", true);
        HUD_SATURATION = b.comment("HUD saturation percent: 0 greyscale, 100 original palette; independent of opacity and brightness.").defineInRange("saturation", 75, 0, 150);
        HUD_OPACITY = b.comment("Overall HUD opacity including radar target marks; 0 hides HUD, 100 retains original coverage.").defineInRange("opacity", 100, 0, 100);
        HUD_AUTO_BRIGHTNESS = b.comment("Adapt HUD brightness to exterior world sky/block light, with smooth transitions. Existing cabin brightness is the base value.").define("autoBrightness", true);
        b.pop();
        // Must run after every define and after the last pop.
        SPEC = b.build();
    }

    /** Whether the default display-surface renderer is active; true until the configuration is loaded. */
    public static boolean experimental() {
        // Before loading, this reports the default renderer without reading LOW_PERFORMANCE.
        return !SPEC.isLoaded() || !LOW_PERFORMANCE.get();
    }

    /**
     * Always puts a "screenFilter" entry; before the spec loads it is an empty compound, so
     * readers must handle missing keys. Doubles are narrowed to float, and window values are
     * written as panel0X, panel0Y, panel0Size and so on.
     */
    public static void filterState(CompoundTag root) {
        var filter = new CompoundTag();
        if (SPEC.isLoaded()) {
            filter.putInt("cabinLight", CABIN_LIGHT.get());
            filter.putFloat("tintStrength", TINT_STRENGTH.get().floatValue());
            filter.putInt("seamOpacity", SEAM_OPACITY.get());
            filter.putFloat("brightness", BRIGHTNESS.get().floatValue());
            filter.putFloat("contrast", CONTRAST.get().floatValue());
            filter.putFloat("blackLift", BLACK_LIFT.get().floatValue());
            filter.putFloat("pixelStrength", PIXEL_STRENGTH.get().floatValue());
            filter.putFloat("scanlineStrength", SCANLINE_STRENGTH.get().floatValue());
            filter.putFloat("edgeStrength", EDGE_STRENGTH.get().floatValue());
            filter.putBoolean("radarWarnings", RADAR_WARNINGS.get());
            filter.putBoolean("hudWindows", HUD_WINDOWS.get());
            for (int i = 0; i < 3; i++) {
                filter.putInt("panel" + i + "X", WINDOW_CONTROLS[i][0].get());
                filter.putInt("panel" + i + "Y", WINDOW_CONTROLS[i][1].get());
                filter.putInt("panel" + i + "Size", WINDOW_CONTROLS[i][2].get());
            }
            filter.putBoolean("hudGaze", HUD_GAZE.get());
            filter.putInt("hudSaturation", HUD_SATURATION.get());
            filter.putInt("hudOpacity", HUD_OPACITY.get());
            filter.putBoolean("hudAutoBrightness", HUD_AUTO_BRIGHTNESS.get());
            filter.putInt("pixelDensity", PIXEL_DENSITY.get());
            filter.putInt("scanlineDensity", SCANLINE_DENSITY.get());
        }
        root.put("screenFilter", filter);
    }
}
