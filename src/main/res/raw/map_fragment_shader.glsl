precision mediump float;
uniform vec3 uColor;
varying float vBrightness;
void main() {
    gl_FragColor = vec4(uColor * vBrightness, 1.0);
}
