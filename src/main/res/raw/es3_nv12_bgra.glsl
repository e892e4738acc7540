#version 300 es
// Fragment shader (GLSL ES 3.00): NV12 in (luma and chroma planes), BGRA out.
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uLuma;
uniform sampler2D uChroma;
out vec4 outColor;
void main() {
    float y = 1.164 * (texture(uLuma, vTexCoord).r - 0.0625);
    vec2 uv = texture(uChroma, vTexCoord).rg - 0.5;
    outColor = vec4(y + 1.596 * uv.y, y - 0.391 * uv.x - 0.813 * uv.y, y + 2.018 * uv.x, 1.0);
}
