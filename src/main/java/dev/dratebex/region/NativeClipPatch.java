/*
 * Rewrites a GLSL fragment shader so a clip pass runs before its original code. apply renames the
 * shader's main to omni_native_clip_main and appends WRAPPER, whose own main may discard the
 * fragment and otherwise calls the renamed function. MAIN finds the entry point, and apply first
 * blanks out comments so a commented-out main is never matched.
 */
package dev.dratebex.region;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** GLSL wrapper that renames the fragment main and runs a clip pass before it. */
public final class NativeClipPatch {
    /**
     * Matches a main header with an empty or void parameter list up to its opening brace, across
     * any whitespace. The leading word boundary stops a longer identifier ending in void from
     * matching.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");
    /**
     * When clipping is enabled, the clip main samples the mask and depth at the fragment's screen
     * uv. If the mask's red exceeds 0.5, coverage is the mask alpha times omni_native_clip_amount.
     * With a bound model, each row of omni_model_planes holds six texels: four matrix columns, a
     * lower corner whose w is a coverage, and an upper corner. A fragment inside such a box is
     * made visible and takes at least that coverage. A fragment inside any keep box gets zero
     * coverage. Otherwise it is discarded when its coverage exceeds an 8x8 ordered threshold of
     * (index+0.5)/64.
     */
    public static final String WRAPPER = """
uniform int omni_native_clip_enabled;
uniform sampler2D omni_native_clip_mask;
uniform sampler2D omni_native_clip_depth;
uniform vec2 omni_native_clip_viewport;
uniform float omni_native_clip_amount;
uniform int omni_bound_model;
uniform sampler2D omni_model_planes;
uniform int omni_model_plane_count;
uniform int omni_keep_count;
uniform mat4 omni_keep_transform[32];
uniform vec3 omni_keep_min[32];
uniform vec3 omni_keep_max[32];
void main() {
 if (omni_native_clip_enabled != 0) {
  vec2 omni_uv = gl_FragCoord.xy / omni_native_clip_viewport;
  #if __VERSION__ >= 130
  vec4 omni_mask = texture(omni_native_clip_mask, omni_uv);
  float omni_depth = texture(omni_native_clip_depth, omni_uv).r;
  #else
  vec4 omni_mask = texture2D(omni_native_clip_mask, omni_uv);
  float omni_depth = texture2D(omni_native_clip_depth, omni_uv).r;
  #endif
  bool omni_visible_display=omni_mask.r>0.5;
  float omni_coverage = omni_visible_display?omni_mask.a * omni_native_clip_amount:0.0;
  if(omni_bound_model!=0){
   for(int plane=0;plane<omni_model_plane_count;plane++){
    float row=(float(plane)+0.5)/float(omni_model_plane_count);
    #if __VERSION__ >= 130
    mat4 toLocal=mat4(texture(omni_model_planes,vec2(0.5/6.0,row)),texture(omni_model_planes,vec2(1.5/6.0,row)),texture(omni_model_planes,vec2(2.5/6.0,row)),texture(omni_model_planes,vec2(3.5/6.0,row)));
    vec4 lower=texture(omni_model_planes,vec2(4.5/6.0,row));vec3 upper=texture(omni_model_planes,vec2(5.5/6.0,row)).xyz;
    #else
    mat4 toLocal=mat4(texture2D(omni_model_planes,vec2(0.5/6.0,row)),texture2D(omni_model_planes,vec2(1.5/6.0,row)),texture2D(omni_model_planes,vec2(2.5/6.0,row)),texture2D(omni_model_planes,vec2(3.5/6.0,row)));
    vec4 lower=texture2D(omni_model_planes,vec2(4.5/6.0,row));vec3 upper=texture2D(omni_model_planes,vec2(5.5/6.0,row)).xyz;
    #endif
    vec4 point=toLocal*vec4(omni_uv*2.0-1.0,gl_FragCoord.z*2.0-1.0,1.0);vec3 position=point.xyz/point.w;
    if(all(greaterThanEqual(position,lower.xyz-vec3(0.001)))&&all(lessThanEqual(position,upper+vec3(0.001)))){omni_visible_display=true;omni_coverage=max(omni_coverage,lower.w);}
   }
  }
  if(omni_visible_display&&(omni_bound_model!=0||gl_FragCoord.z>=omni_depth-0.000002)&&omni_coverage>0.0){
  // Only power/door animation coverage may be fractional. Vehicle settings are binary.
  for(int keep=0;keep<32;keep++){
   if(omni_bound_model!=0||keep>=omni_keep_count)break;
   vec4 local=omni_keep_transform[keep]*vec4(omni_uv*2.0-1.0,gl_FragCoord.z*2.0-1.0,1.0);
   vec3 position=local.xyz/local.w;
   if(all(greaterThanEqual(position,omni_keep_min[keep]-vec3(0.002)))&&all(lessThanEqual(position,omni_keep_max[keep]+vec3(0.002)))){omni_coverage=0.0;break;}
  }
  // Stable screen-space ordered coverage avoids random frame-to-frame shimmer.
  vec2 omni_pixel = floor(gl_FragCoord.xy);
  float omni_index = 0.0;
  for (int omni_i = 0; omni_i < 3; omni_i++) {
   vec2 omni_bit = mod(floor(omni_pixel / exp2(float(omni_i))), 2.0);
   omni_index += (2.0 * abs(omni_bit.x - omni_bit.y) + omni_bit.y) * exp2(float(4 - 2 * omni_i));
  }
  float omni_threshold = (omni_index + 0.5) / 64.0;
  if (omni_visible_display && (omni_bound_model!=0||gl_FragCoord.z >= omni_depth - 0.000002) && omni_coverage > omni_threshold) discard;
  }
 }
 omni_native_clip_main();
}
""";

    public static String apply(String source) {
        // A source that is already wrapped comes back unchanged, so applying twice does not nest
        // the pass.
        if (source.contains("omni_native_clip_main")) return source;
        // The early_fragment_tests layout is removed even when no main is found, because that
        // branch returns body rather than source.
        String body = source.replaceAll("layout\\s*\\(\\s*early_fragment_tests\\s*\\)\\s*in\\s*;", "");
        Matcher comments = Pattern.compile("(?s)/\\*.*?\\*/|//[^\\r\\n]*").matcher(body);
        // Comment characters become spaces while line breaks stay, so offsets found in stripped
        // line up with body and can cut body directly.
        StringBuilder stripped = new StringBuilder(body);
        while (comments.find()) for (int i = comments.start(); i < comments.end(); i++) if (stripped.charAt(i) != '\n' && stripped.charAt(i) != '\r') stripped.setCharAt(i, ' ');
        Matcher main = MAIN.matcher(stripped);
        if (!main.find()) return body; // No main function to wrap.
        int start = main.start();
        int brace = main.end() - 1;
        // Example: void main(void) { x; } becomes void omni_native_clip_main() { x; }, keeping the
        // original brace and body. The wrapper follows it, so its main calls a function already
        // declared above.
        return body.substring(0, start) + "void omni_native_clip_main() " + body.substring(brace)
                + "\n" + WRAPPER.substring(WRAPPER.indexOf("uniform int omni_native_clip_enabled;"));
    }
}
