package com.ixvatro.common.opengl.opengl10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A triangle mesh for OpenGL ES 1.0, placed by its translation (x, y, z), rotation in degrees
 * (rx, ry, rz) and scale (sx, sy, sz).
 */
public class Mesh {

	public float x = 0, y = 0, z = 0;
	public float rx = 0, ry = 0, rz = 0;
	public float sx = 1, sy = 1, sz = 1;
	public float[] rgba = new float[] {0.5f, 0.5f, 0.5f, 1f};

	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	private int indexCount;
	private boolean cullBackFaces;

	/**
	 * Sets the vertices (x, y, z each) and the triangles as triples of vertex indices; with
	 * cullBackFaces only the counter-clockwise side of each triangle is drawn.
	 */
	protected void setMesh(float[] vertices, short[] indices, boolean cullBackFaces) {
		vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertices).position(0);
		indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(indices).position(0);
		indexCount = indices.length;
		this.cullBackFaces = cullBackFaces;
	}

	public void draw(GL10 gl) {
		if (vertexBuffer == null)
			return;
		gl.glPushMatrix();
		transform(gl);
		if (cullBackFaces) {
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glFrontFace(GL10.GL_CCW);
		} else {
			gl.glDisable(GL10.GL_CULL_FACE);
		}
		gl.glColor4f(rgba[0], rgba[1], rgba[2], rgba[3]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glPopMatrix();
	}

	protected void transform(GL10 gl) {
		gl.glTranslatef(x, y, z);
		gl.glRotatef(rx, 1, 0, 0);
		gl.glRotatef(ry, 0, 1, 0);
		gl.glRotatef(rz, 0, 0, 1);
		gl.glScalef(sx, sy, sz);
	}
}
