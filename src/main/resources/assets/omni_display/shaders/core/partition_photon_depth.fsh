#version 150

uniform sampler2D SceneDepth;
uniform sampler2D CombinedDepth;
uniform float DepthScale;
uniform vec2 DepthJitter;
uniform int HasLod;
uniform vec2 CombinedProjection;
uniform vec2 VanillaProjection;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec2 uv = texCoord0 * DepthScale + DepthJitter;
    float depth = texture(SceneDepth, uv).r;
    if (HasLod != 0) {
        float combined = texture(CombinedDepth, uv).r;
        if (combined < 1.0) {
            float distance = CombinedProjection.y / (combined * 2.0 - 1.0 + CombinedProjection.x);
            float ndc = VanillaProjection.y / distance - VanillaProjection.x;
            depth = min(depth, clamp(ndc * 0.5 + 0.5, 0.0, 1.0));
        }
    }
    gl_FragDepth = depth;
    fragColor = vec4(0.0);
}
