package com.ixvatro.common.mapGL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A grid of w by h vertices, each with a position, a texture coordinate and an optional colour,
 * drawn as two triangles per cell.
 */
public class Grid {

	private final int width;
	private final int height;
	private final FloatBuffer vertices;
	private final FloatBuffer texCoords;
	private final FloatBuffer colors;
	private final ShortBuffer indices;
	private final int indexCount;
	private boolean hasColors;

	/**
	 * The fixed point flag of GL ES 1.0 devices is taken but floats are always used.
	 */
	public Grid(int w, int h, boolean useFixedPoint) {
		width = w;
		height = h;
		vertices = floats(w * h * 3);
		texCoords = floats(w * h * 2);
		colors = floats(w * h * 4);
		indexCount = (w - 1) * (h - 1) * 6;
		indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int j = 0; j < h - 1; j++) {
			for (int i = 0; i < w - 1; i++) {
				short a = (short) (j * w + i);
				short b = (short) (a + 1);
				short c = (short) (a + w);
				short d = (short) (c + 1);
				indices.put(a).put(c).put(b).put(b).put(c).put(d);
			}
		}
		indices.position(0);
	}

	private static FloatBuffer floats(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Sets vertex (i, j): its position, texture coordinate (u, v) and colour (rgba, or null).
	 */
	public void set(int i, int j, float x, float y, float z, float u, float v, float[] color) {
		if (i < 0 || i >= width || j < 0 || j >= height)
			throw new IllegalArgumentException("vertex " + i + "," + j + " outside the grid");
		int index = j * width + i;
		vertices.put(index * 3, x).put(index * 3 + 1, y).put(index * 3 + 2, z);
		texCoords.put(index * 2, u).put(index * 2 + 1, v);
		if (color != null) {
			hasColors = true;
			for (int k = 0; k < 4; k++)
				colors.put(index * 4 + k, color[k]);
		}
	}

	public void draw(GL10 gl, boolean useTexture, boolean useColor) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		if (useTexture) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		}
		if (useColor && hasColors) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indices);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
