#version 300 es
// Fragment shader (GLSL ES 3.00): BGRA in, BGRA out.
precision mediump float;
in vec2 vTexCoord;
uniform sampler2D uTexture;
uniform float uAlpha;
out vec4 outColor;
void main() {
    vec4 c = texture(uTexture, vTexCoord);
    outColor = vec4(c.rgb, c.a * uAlpha);
}
