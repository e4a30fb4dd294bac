#version 150

uniform sampler2D SurfaceMask;
uniform sampler2D SurfaceDepth;
uniform ivec2 MaskSize;
uniform vec2 ProjectionZ;

float viewDistance(float depth) {
    return ProjectionZ.y / (depth * 2.0 - 1.0 + ProjectionZ.x);
}

bool onSurface() {
    vec2 uv = gl_FragCoord.xy / vec2(max(MaskSize, ivec2(1)));
    if (texture(SurfaceMask, uv).a <= 0.0) return false;
    return viewDistance(gl_FragCoord.z) <= viewDistance(texture(SurfaceDepth, uv).r) + 0.05;
}

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform int SurfaceRestricted;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (color.a < 0.1) discard;
    if (SurfaceRestricted != 0 && !onSurface()) discard;
    fragColor = color;
}
