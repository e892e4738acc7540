#version 300 es
// Vertex shader (GLSL ES 3.00): places a textured quad.
in vec4 aPosition;
in vec2 aTexCoord;
uniform mat4 uMatrix;
out vec2 vTexCoord;
void main() {
    gl_Position = uMatrix * aPosition;
    vTexCoord = aTexCoord;
}
