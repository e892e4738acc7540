#version 300 es
// Fragment shader (GLSL ES 3.00): NV12 plane in, the same plane out.
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uTexture;
out vec4 outColor;
void main() {
    outColor = texture(uTexture, vTexCoord);
}
