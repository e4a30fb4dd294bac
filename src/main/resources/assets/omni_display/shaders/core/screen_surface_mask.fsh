#version 150

uniform sampler2D SelectionDepth;
uniform vec4 ColorModulator;
uniform int InteriorSelection;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    if (InteriorSelection == 1) {
        vec2 uv = gl_FragCoord.xy / vec2(textureSize(SelectionDepth, 0));
        if (gl_FragCoord.z > texture(SelectionDepth, uv).r) discard;
    }
    fragColor = vertexColor * ColorModulator;
}
