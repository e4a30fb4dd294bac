#version 150

in vec3 Position;
in vec4 Color;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 LodProjection;
uniform mat4 LodView;
uniform vec3 CameraOffset;

out vec4 vertexColor;
out vec3 lodPosition;
out vec4 lodClip;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    vertexColor = Color;
    vec4 view = LodView * vec4(Position + CameraOffset, 1.0);
    lodPosition = view.xyz;
    lodClip = LodProjection * view;
}
