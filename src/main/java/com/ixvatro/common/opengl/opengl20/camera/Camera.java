package com.ixvatro.common.opengl.opengl20.camera;

import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.Shader;

/**
 * A camera at a position that looks at a point, with a perspective projection. It hands the
 * model-view-projection matrix of each mesh to the shader.
 */
public class Camera {

	private final float[] position = new float[] {0, 0, 1};
	private final float[] lookAt = new float[] {0, 0, 0};
	private final float[] viewMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] viewProjectionMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];

	public Camera() {
		Matrix.setIdentityM(projectionMatrix, 0);
		updateMatrices();
	}

	public float[] getPosition() {
		return position;
	}

	public float[] getLookAt() {
		return lookAt;
	}

	/**
	 * Moves the camera on; called once a frame before drawing.
	 */
	public void tick() {
	}

	public void setPerspective(int width, int height, float near, float far) {
		Matrix.perspectiveM(projectionMatrix, 0, 45f, height == 0 ? 1f : (float) width / height, near, far);
		updateMatrices();
	}

	/**
	 * Recomputes the view from position and look-at point, with the y axis up.
	 */
	protected void updateMatrices() {
		Matrix.setLookAtM(viewMatrix, 0, position[0], position[1], position[2], lookAt[0], lookAt[1], lookAt[2], 0f, 1f, 0f);
		Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
	}

	public void use(Shader shader, float[] modelMatrix) {
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		shader.setMVPMatrix(mvpMatrix);
	}
}
