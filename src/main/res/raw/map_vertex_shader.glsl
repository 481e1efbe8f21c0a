uniform mat4 uMVPMatrix;
uniform vec3 uLight;
uniform int uUseLight;
attribute vec4 aPosition;
attribute vec3 aNormal;
varying float vBrightness;
void main() {
    gl_Position = uMVPMatrix * aPosition;
    vBrightness = uUseLight == 1 ? 0.4 + 0.6 * max(dot(normalize(aNormal), normalize(uLight)), 0.0) : 1.0;
}
