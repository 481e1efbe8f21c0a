package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;
import android.util.Log;

/**
 * The GL ES 2.0 program the meshes are drawn with. Vertex attributes sit at fixed locations:
 * 3 position (aPosition), 4 normal (aNormal), 5 texture coordinate (aTexCoord). Its uniforms are
 * the model-view-projection matrix (uMVPMatrix), the colour (uColor), the light direction (uLight)
 * and whether light is used (uUseLight).
 */
public class Shader {

	private int program;
	private int mvpHandle;
	private int colorHandle;
	private int lightHandle;
	private int useLightHandle;

	public static void setViewPort(int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	/**
	 * Compiles and links the program; needs the GL thread.
	 */
	public void init(String vertexShaderCode, String fragmentShaderCode) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShaderCode));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
		GLES20.glBindAttribLocation(program, 3, "aPosition");
		GLES20.glBindAttribLocation(program, 4, "aNormal");
		GLES20.glBindAttribLocation(program, 5, "aTexCoord");
		GLES20.glLinkProgram(program);
		mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		colorHandle = GLES20.glGetUniformLocation(program, "uColor");
		lightHandle = GLES20.glGetUniformLocation(program, "uLight");
		useLightHandle = GLES20.glGetUniformLocation(program, "uUseLight");
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}

	private static int compile(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
			Log.e("Shader", GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	public void use() {
		GLES20.glUseProgram(program);
	}

	public void clearView() {
		GLES20.glClearColor(1f, 1f, 1f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}

	public void setMVPMatrix(float[] mvpMatrix) {
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
	}

	public void setRGB(float[] rgb) {
		GLES20.glUniform3f(colorHandle, rgb[0], rgb[1], rgb[2]);
	}

	public void setLight(float[] direction) {
		GLES20.glUniform3f(lightHandle, direction[0], direction[1], direction[2]);
	}

	public void enableLight(boolean enabled) {
		GLES20.glUniform1i(useLightHandle, enabled ? 1 : 0);
	}
}
