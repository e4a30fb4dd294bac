#version 150

uniform sampler2D NormalSampler;
uniform sampler2D ScreenSampler;
uniform sampler2D MaskSampler;
uniform sampler2D NormalDepth;
uniform sampler2D ScreenDepth;
uniform int SingleSceneFade;
uniform vec4 ColorSettings;
uniform vec4 SurfaceSettings;
uniform ivec2 SurfaceDensity;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 normal = texture(NormalSampler, texCoord0);
    vec3 screen = texture(ScreenSampler, texCoord0).rgb;
    float mask = texture(MaskSampler, texCoord0).a;
    screen *= ColorSettings.x;
    screen = (screen - 0.5) * ColorSettings.y + 0.5;
    screen = mix(screen, vec3(1.0), ColorSettings.z * 0.25);
    screen = mix(screen, vec3(dot(screen, vec3(0.299, 0.587, 0.114))) * vec3(0.13, 0.87, 0.74), ColorSettings.w);
    if (SurfaceDensity.x > 0) {
        vec2 cell = fract(gl_FragCoord.xy / float(SurfaceDensity.x));
        screen *= 1.0 - SurfaceSettings.x * step(0.75, max(cell.x, cell.y));
    }
    if (SurfaceDensity.y > 0) screen *= 1.0 - SurfaceSettings.y * step(0.5, fract(gl_FragCoord.y / float(SurfaceDensity.y)));
    screen *= 1.0 - SurfaceSettings.z * clamp(fwidth(mask) * 4.0, 0.0, 1.0);
    float weight = SingleSceneFade != 0 ? mask : step(0.001, mask);
    fragColor = vec4(mix(normal.rgb, clamp(screen, 0.0, 1.0), weight), 1.0);
    gl_FragDepth = weight > 0.5 ? texture(ScreenDepth, texCoord0).r : texture(NormalDepth, texCoord0).r;
}
