#version 150

uniform sampler2D MaskSampler;
uniform vec4 ColorModulator;
uniform ivec2 MaskSize;

in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = vertexColor * ColorModulator;
    color.a *= texture(MaskSampler, gl_FragCoord.xy / vec2(max(MaskSize, ivec2(1)))).a;
    if (color.a <= 0.0) discard;
    fragColor = color;
}
