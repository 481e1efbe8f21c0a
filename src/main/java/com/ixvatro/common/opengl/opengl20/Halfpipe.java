package com.ixvatro.common.opengl.opengl20;

/**
 * Skate-like halfpipe.
 */
public class Halfpipe extends Mesh {
	/**
	 * Constructor.
	 *
	 * @param numSegments
	 *            the total number of rectangular segments
	 */
	public Halfpipe(final int numSegments) {
		final float[] vertices = createVertices(numSegments);
		final short[] indices = createIndices(numSegments);
		init(vertices, indices, 5, true, false, -1);
	}

	/**
	 * Creates the indices so that the triangles-edges have the correct
	 * direction.
	 *
	 * @param numSegments
	 *            the total number of rectangular segments
	 * @return the indices
	 */
	protected short[] createIndices(final int numSegments) {
		// Two vertices per step, in identity order, pair the two z positions at each x.
		final short[] indices = new short[(numSegments + 1) * 2];
		for (short i = 0; i < indices.length; i++) {
			indices[i] = i;
		}
		return indices;
	}

	/**
	 * Creates the vertices.
	 *
	 * @param numSegments
	 *            the total number of rectangular segments
	 * @return the vertices [x, y, z, nx, ny, nz]
	 */
	protected float[] createVertices(final int numSegments) {
		// x steps from -1 to 1. y = -sqrt(1-x²) traces the lower unit semicircle, so (x, y, 0) is
		// also a unit normal. For 4 segments x is -1, -0.5, 0, 0.5, 1.
		final float width = 2f / numSegments;
		final float length = 0.75f;
		final float height = 0.75f;
		final float[] vertices = new float[(numSegments + 1) * 2 * 6];

		for (int i = 0; i < numSegments + 1; i++) {
			final int offset = i * 12;
			final float x = width * i + -1;
			final float y = -(float) Math.sqrt(1.0 - x * x);

			// vertices
			vertices[offset] = x * length;
			vertices[offset + 1] = y * height;
			// Both vertices of a step differ only in z and share the same normal.
			vertices[offset + 2] = 0.97499996f;
			vertices[offset + 3] = x;
			vertices[offset + 4] = y;
			vertices[offset + 5] = 0;
			vertices[offset + 6] = x * length;
			vertices[offset + 7] = y * height;
			vertices[offset + 8] = 0.82500005f;
			vertices[offset + 9] = x;
			vertices[offset + 10] = y;
			vertices[offset + 11] = 0;
		}

		return vertices;
	}
}
