// Fragment shader (GLSL ES 1.00): BGRA in, BGRA out.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTexture;
uniform float uAlpha;
void main() {
    vec4 c = texture2D(uTexture, vTexCoord);
    gl_FragColor = vec4(c.rgb, c.a * uAlpha);
}
