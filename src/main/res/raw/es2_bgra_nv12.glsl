// Fragment shader (GLSL ES 1.00): BGRA in, NV12 plane out (luma, or chroma when uChroma is 1).
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTexture;
uniform float uChroma;
void main() {
    vec3 c = texture2D(uTexture, vTexCoord).rgb;
    float y = dot(c, vec3(0.257, 0.504, 0.098)) + 0.0625;
    float u = dot(c, vec3(-0.148, -0.291, 0.439)) + 0.5;
    float v = dot(c, vec3(0.439, -0.368, -0.071)) + 0.5;
    gl_FragColor = uChroma > 0.5 ? vec4(u, v, 0.0, 1.0) : vec4(y, 0.0, 0.0, 1.0);
}
