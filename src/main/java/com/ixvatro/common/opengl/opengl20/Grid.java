package com.ixvatro.common.opengl.opengl20;

/**
 * A grid in the x-z plane.
 *
 */
public class Grid extends Mesh {
	/**
	 * Constructor. The size in x-direction is 1, in z-direction is 1.
	 *
	 * @param numSegmentsX
	 *            the number of segments in x-direction
	 * @param numSegmentsZ
	 *            the number of segments in z-direction
	 */
	public Grid(final int numSegmentsX, final int numSegmentsZ) {
		init(createGridVertices(numSegmentsX, numSegmentsZ), createGridIndices(numSegmentsX, numSegmentsZ), 1,
				false, false, -1);
	}

	/**
	 * Creates the grid indices.
	 *
	 * @param numSegmentsX
	 *            the number of segments in x-direction
	 * @param numSegmentsZ
	 *            the number of segments in z-direction
	 * @return The indices
	 */
	protected short[] createGridIndices(final int numSegmentsX, final int numSegmentsZ) {
		// Two endpoints per line over (numSegmentsX+1)+(numSegmentsZ+1) lines. A 4x4 grid gives 20
		// indices. The identity order pairs consecutive vertices into line segments.
		final short[] result = new short[2 * ((numSegmentsX + numSegmentsZ) + 2)];

		for (short i = 0; i < result.length; i++) {
			result[i] = i;
		}
		return result;
	}

	/**
	 * Creates the grid vertices.
	 *
	 * @param numSegmentsX
	 *            the number of segments in x-direction
	 * @param numSegmentsZ
	 *            the number of segments in z-direction
	 * @return The vertices
	 */
	protected float[] createGridVertices(final int numSegmentsX, final int numSegmentsZ) {
		final float[] result = new float[3 * (2 * (numSegmentsX + 1) + 2 * (numSegmentsZ + 1))];
		final float startX = -0.5f;
		final float startZ = -0.5f;

		for (int i = 0; i <= numSegmentsX; i++) {
			// x runs from -0.5 to 0.5; for 4 segments that is -0.5, -0.25, 0, 0.25, 0.5. Zero
			// segments makes 1f/0 Infinity, and i=0 then gives NaN.
			final float actXDelta = 1f / numSegmentsX * i + startX;

			result[i * 6] = actXDelta;
			result[i * 6 + 1] = 0;
			result[i * 6 + 2] = startZ;
			result[i * 6 + 3] = actXDelta;
			result[i * 6 + 4] = 0;
			result[i * 6 + 5] = -startZ;
		}

		// Skips the floats of the x-direction lines, so z-direction lines follow them.
		final int xOffset = 3 * 2 * (numSegmentsX + 1);
		for (int i = 0; i <= numSegmentsZ; i++) {
			final float actZDelta = 1f / numSegmentsZ * i + startZ;
			result[i * 6 + xOffset] = startX;
			result[i * 6 + 1 + xOffset] = 0;
			result[i * 6 + 2 + xOffset] = actZDelta;
			result[i * 6 + 3 + xOffset] = -startX;
			result[i * 6 + 4 + xOffset] = 0;
			result[i * 6 + 5 + xOffset] = actZDelta;
		}

		return result;
	}
}
