#version 150

uniform sampler2D MaskSampler;
uniform sampler2D LodDepth;
uniform vec4 ColorModulator;
uniform int UseMask;
uniform ivec2 MaskSize;
uniform int UseLod;
uniform mat4 InverseLodProjection;
uniform int ReverseLod;
uniform int ZeroToOneLod;

in vec4 vertexColor;
in vec3 lodPosition;
in vec4 lodClip;

out vec4 fragColor;

void main() {
    vec4 color = vertexColor * ColorModulator;
    if (UseMask != 0) color.a *= texture(MaskSampler, gl_FragCoord.xy / vec2(max(MaskSize, ivec2(1)))).a;
    if (UseLod != 0 && lodClip.w > 0.0) {
        vec3 ndc = lodClip.xyz / lodClip.w;
        vec2 uv = ndc.xy * 0.5 + 0.5;
        if (all(greaterThanEqual(uv, vec2(0.0))) && all(lessThanEqual(uv, vec2(1.0)))) {
            float depth = texture(LodDepth, uv).r;
            bool empty = ReverseLod != 0 ? depth <= 0.0 : depth >= 1.0;
            if (!empty) {
                vec4 scene = InverseLodProjection * vec4(ndc.xy, ZeroToOneLod != 0 ? depth : depth * 2.0 - 1.0, 1.0);
                if (length(scene.xyz / scene.w) + 0.1 < length(lodPosition)) discard;
            }
        }
    }
    if (color.a <= 0.0) discard;
    fragColor = color;
}
