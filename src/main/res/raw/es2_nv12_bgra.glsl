// Fragment shader (GLSL ES 1.00): NV12 in (luma and chroma planes), BGRA out.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uLuma;
uniform sampler2D uChroma;
void main() {
    float y = 1.164 * (texture2D(uLuma, vTexCoord).r - 0.0625);
    vec2 uv = texture2D(uChroma, vTexCoord).ra - 0.5;
    gl_FragColor = vec4(y + 1.596 * uv.y, y - 0.391 * uv.x - 0.813 * uv.y, y + 2.018 * uv.x, 1.0);
}
