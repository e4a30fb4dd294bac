/*
 * Rewrites the text of a GLSL fragment shader so that two injected bool uniforms can tell it when
 * a screen pass or a dual scene is drawing. apply looks for marker lines from four known temporal
 * filters, tested in order, and applies the first branch whose markers all match using plain
 * String.replace. Uniform declarations go in front of main only if the text changed. Input that
 * already declares the screen-pass uniform, or that lacks main, comes back unchanged.
 */
package dev.dratebex.region;

/** Confines Photon's temporal filters to the complete screen inside collapsed tiles. */
public final class PhotonTemporalPatch {
    /**
     * These names must match the ones apply writes literally into the shader text.
     */
    public static final String UNIFORM = "drateBexScreenPass";
    public static final String DUAL_UNIFORM = "drateBexDualScene";

    public static String apply(String fragment) {
        // The declaration check keeps a second call from patching the same source twice.
        if (fragment.contains("uniform bool drateBexScreenPass")
                || !fragment.contains("void main()")) return fragment;
        final String checkerboard = "clouds_checkerboard_offsets[frameCounter % checkerboard_area]";
        final String alpha = "current_color = mix(history_color, current_color, alpha);";
        final String ambientWeight = "float history_weight = pixel_age / (pixel_age + 1.0);";
        String patched = fragment;
        // Cloud reconstruction: sample clouds spatially and drop history during screen passes.
        if (fragment.contains("clouds_checkerboard_offsets")
                && fragment.contains("clouds_history = max0(mix(current, history, history_weight));")
                && fragment.contains("velocity_factor = velocity_factor / (velocity_factor + 1.0);")) {
            // When the cloud markers match but these anchors are missing, the source is returned
            // unchanged instead of falling through to the other branches.
            if (!fragment.contains("float ambient_scattering = current_data.y;")
                    || !fragment.contains("disocclusion = disocclusion || world_age_changed;")) return fragment;
            // In screen passes, the cloud sample and its data are re-read from the current frame
            // with the bilinear helper. closest_distance is set to the cloud's own distance, and
            // disocclusion is forced so history is discarded. The helper clamps its four texel
            // fetches to the image edge and is inserted just above main.
            patched = fragment.replace(
                    "float ambient_scattering = current_data.y;",
                    "float ambient_scattering = current_data.y;\n"
                            + "    if (drateBexScreenPass) {\n"
                            + "        current = omniCloudSpatial(colortex9, uv_clamped * taau_render_scale);\n"
                            + "        current_data = omniCloudSpatial(colortex10, uv_clamped * taau_render_scale).xy;\n"
                            + "        apparent_distance = current_data.x;\n"
                            + "        ambient_scattering = current_data.y;\n"
                            + "    }")
                .replace(
                    "// Early exit if clouds covered by terrain",
                    "if (drateBexScreenPass) closest_distance = apparent_distance;\n"
                            + "    // Early exit if clouds covered by terrain")
                .replace(
                    "disocclusion = disocclusion || world_age_changed;",
                    "disocclusion = disocclusion || world_age_changed;\n"
                            + "    disocclusion = disocclusion || drateBexScreenPass;")
                .replace("void main()", """
                vec4 omniCloudSpatial(sampler2D image, vec2 sampleUv) {
                    ivec2 size = textureSize(image, 0);
                    vec2 pos = clamp(sampleUv * vec2(size) - 0.5, vec2(0.0), vec2(size - 1));
                    ivec2 base = ivec2(floor(pos));
                    ivec2 limit = size - 1;
                    vec2 fraction = fract(pos);
                    vec4 a = texelFetch(image, base, 0);
                    vec4 b = texelFetch(image, min(base + ivec2(1, 0), limit), 0);
                    vec4 c = texelFetch(image, min(base + ivec2(0, 1), limit), 0);
                    vec4 d = texelFetch(image, min(base + ivec2(1, 1), limit), 0);
                    return mix(mix(a, b, fraction.x), mix(c, d, fraction.x), fraction.y);
                }
                void main()""");
        } else if (fragment.contains(checkerboard)
                && fragment.contains("dither = r1(frameCounter / checkerboard_area, dither);")) {
            // Screen passes always use checkerboard offset 0 and skip the per-frame dither update,
            // so their samples do not shift with frameCounter.
            patched = fragment
                    .replace(checkerboard, "clouds_checkerboard_offsets[drateBexScreenPass ? 0 : frameCounter % checkerboard_area]")
                    .replace("dither = r1(frameCounter / checkerboard_area, dither);",
                            "if (!drateBexScreenPass) dither = r1(frameCounter / checkerboard_area, dither);");
        } else if (fragment.contains(alpha)
                && fragment.contains("result = vec4(current_color, pixel_age * offcenter_rejection);")
                && fragment.contains("vec3 closest = get_closest_fragment(depthtex0, texel);")) {
            // With alpha at 1 the mix returns current_color alone, so history has no effect in
            // dual-scene frames; pixel age and rejection are reset alongside it.
            patched = fragment.replace(alpha, """
                if (drateBexDualScene) {
                        alpha = 1.0;
                        history_color = current_color;
                        pixel_age = 1.0;
                        offcenter_rejection = 1.0;
                    }
                    %s""".formatted(alpha));
        } else if (fragment.contains("ambient_history_data = vec2(1.0 - depth, pixel_age + 1.0);")
                && fragment.contains(ambientWeight)) {
            // Cap the ambient history weight at 0.2 during screen passes.
            patched = fragment.replace(ambientWeight, ambientWeight
                    + "\n        if (drateBexScreenPass) history_weight = min(history_weight, 0.2);");
        }
        // Declare the uniforms only when something was patched.
        return patched.equals(fragment) ? fragment
                : patched.replace("void main()", """
                uniform bool drateBexScreenPass;
                uniform bool drateBexDualScene;
                void main()""");
    }
}
