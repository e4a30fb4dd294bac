#version 150

uniform sampler2D ArtworkSampler;
uniform sampler2D LitSampler;
uniform sampler2D MaskSampler;
uniform vec4 ColorModulator;
uniform float UseMask;
uniform ivec2 MaskSize;
uniform float TextureMode;
uniform float Brightness;
uniform float Saturation;
uniform float HudOpacity;
uniform float Seconds;
uniform float Speed;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(ArtworkSampler, texCoord0);
    if (TextureMode < 0.5) {
        vec4 lit = texture(LitSampler, texCoord0);
        float pulse = 0.5 + 0.5 * sin(Seconds * (1.0 + abs(Speed) * 0.05));
        color.rgb = mix(color.rgb, lit.rgb, lit.a * pulse);
    }
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    color.rgb = mix(vec3(luma), color.rgb, Saturation) * Brightness;
    color *= vertexColor * ColorModulator;
    color.a *= HudOpacity;
    if (UseMask > 0.5) color.a *= texture(MaskSampler, gl_FragCoord.xy / vec2(max(MaskSize, ivec2(1)))).a;
    if (color.a <= 0.0) discard;
    fragColor = color;
}
