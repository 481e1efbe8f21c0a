package com.ixvatro.common.opengl.opengl20;

/**
 * A 2D circle.
 */
public class Circle extends Mesh {

	/**
	 * Constructor.
	 *
	 * @param radius
	 *            the radius of the circle
	 * @param numSegments
	 *            the number of segments for approximating it
	 * @param turnPercentage
	 *            a value between 0 and 1 to specify the total turn percentage
	 */
	public Circle(final float radius, final int numSegments, final float turnPercentage) {
		init(createVertices(radius, numSegments, turnPercentage), createIndices(numSegments), 6, true, false,
				-1);
	}

	/**
	 * Creates indices for fan-rendering the vertices.
	 *
	 * @param numSegments
	 *            the number of segments for approximating the circle
	 * @return the indices
	 */
	protected short[] createIndices(final int numSegments) {
		// Holds the centre plus numSegments+1 rim vertices. With turnPercentage 1 the last rim
		// vertex repeats the first, closing the fan.
		final short[] result = new short[numSegments + 2];
		result[0] = 0;
		for (short i = 1; i < result.length; i++) {
			// The rim is indexed in reverse. For numSegments 4 the indices are 0,5,4,3,2,1, so the
			// fan runs opposite to the generation order.
			result[i] = (short) (result.length - i);
		}
		return result;
	}

	/**
	 * Creates vertices [x, y, z, nx, ny, nz] for fan-rendering the vertices:
	 * center vertex as first vertex followed by the circular vertices in
	 * counterclockwise order
	 *
	 * @param radius
	 *            the radius of the circle
	 * @param numSegments
	 *            the number of segments for approximating the circle
	 * @param turnPercentage
	 *            a value between 0 and 1 to specify the total turn percentage
	 * @return the vertices
	 */
	protected float[] createVertices(final float radius, final int numSegments, final float turnPercentage) {
		final float[] result = new float[(numSegments + 2) * 6];

		result[0] = 0;
		result[1] = 0;
		result[2] = 0;
		result[3] = 0;
		result[4] = 1;
		result[5] = 0; // center vertex

		for (int i = 0; i <= numSegments; i++) {
			// The angle runs from 0 to 2π·turnPercentage in the x-z plane, with normals along +y.
			// A value of 0.5 gives a half disc.
			result[(i + 1) * 6] = (float) (radius * Math
					.cos((float) (2 * turnPercentage * Math.PI * i / numSegments)));
			result[(i + 1) * 6 + 1] = 0;
			result[(i + 1) * 6 + 2] = (float) (radius * Math
					.sin((float) (2 * turnPercentage * Math.PI * i / numSegments)));
			result[(i + 1) * 6 + 3] = 0;
			result[(i + 1) * 6 + 4] = 1;
			result[(i + 1) * 6 + 5] = 0; // circular vertices
		}
		return result;
	}
}
