// Fragment shader (GLSL ES 1.00): NV12 plane in, the same plane out.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D uTexture;
void main() {
    gl_FragColor = texture2D(uTexture, vTexCoord);
}
