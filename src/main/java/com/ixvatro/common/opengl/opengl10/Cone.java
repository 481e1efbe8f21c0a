package com.ixvatro.common.opengl.opengl10;

/**
 * A cone.
 *
 */
public class Cone extends Mesh {

	/**
	 * Constructor.
	 *
	 * @param topRadius
	 *            the top radius of the cone
	 * @param bottomRadius
	 *            the bottom radius of the cone
	 * @param height
	 *            the height of the cone
	 * @param nbDivisions
	 *            the number of divisions for approximating the bottom circle
	 */
	public Cone(final float topRadius, final float bottomRadius, final float height, final int nbDivisions) {
		// vertices = bottom center + bottom circle vertices + 2 * side vertices
		// + top circle vertices + top center.
		final int nbVertices = nbDivisions + 1 + 2 * (2 * nbDivisions) + nbDivisions + 1;
		// There are 4n triangles: n on the bottom, 2n on the sides and n on the top. Vertices
		// total 6n+2. For n=4 that is 26 vertices, 16 triangles and 48 indices. Indices are
		// shorts, so 6n+2 must not exceed 32767, which means n ≤ 5460.
		final int nbTriangles = nbDivisions + 2 * nbDivisions + nbDivisions;

		final float[] vertices = new float[3 * nbVertices];
		// This is 2π/n in radians; n=4 gives π/2.
		final float deltaAngle = (float) (360.f / nbDivisions * Math.PI / 180);
		int index = 0;

		// bottom center.
		vertices[index++] = 0;
		vertices[index++] = 0;
		vertices[index++] = -height / 2;

		// bottom circle.
		for (int i = 0; i < nbDivisions; i++) {
			vertices[index++] = (float) (bottomRadius * Math.cos(i * deltaAngle));
			vertices[index++] = (float) (bottomRadius * Math.sin(i * deltaAngle));
			vertices[index++] = -height / 2;
		}

		// side vertices.
		for (int i = 0; i < nbDivisions; i++) {
			// Each side segment gets its own four vertices, so side triangles share none with the
			// caps.
			vertices[index++] = (float) (bottomRadius * Math.cos(i * deltaAngle));
			vertices[index++] = (float) (bottomRadius * Math.sin(i * deltaAngle));
			vertices[index++] = -height / 2;
			vertices[index++] = (float) (topRadius * Math.cos(i * deltaAngle));
			vertices[index++] = (float) (topRadius * Math.sin(i * deltaAngle));
			vertices[index++] = height / 2;
			vertices[index++] = (float) (bottomRadius * Math.cos((i + 1) * deltaAngle));
			vertices[index++] = (float) (bottomRadius * Math.sin((i + 1) * deltaAngle));
			vertices[index++] = -height / 2;
			vertices[index++] = (float) (topRadius * Math.cos((i + 1) * deltaAngle));
			vertices[index++] = (float) (topRadius * Math.sin((i + 1) * deltaAngle));
			vertices[index++] = height / 2;
		}

		// top circle.
		for (int i = 0; i < nbDivisions; i++) {
			vertices[index++] = (float) (topRadius * Math.cos(i * deltaAngle));
			vertices[index++] = (float) (topRadius * Math.sin(i * deltaAngle));
			vertices[index++] = height / 2;
		}

		// top center.
		vertices[index++] = 0;
		vertices[index++] = 0;
		vertices[index++] = height / 2;

		// indices.
		final short[] indices = new short[3 * nbTriangles];
		index = 0;

		// bottom triangles.
		for (int i = 0; i < nbDivisions - 1; i++) {
			// Fan order (0, i+2, i+1) is the reverse of the top fan's, so it faces the opposite
			// way.
			indices[index++] = 0;
			indices[index++] = (short) (i + 2);
			indices[index++] = (short) (i + 1);
		}
		// Closes the bottom fan from the last ring vertex back to vertex 1.
		indices[index++] = 0;
		indices[index++] = (short) 1;
		indices[index++] = (short) nbDivisions;

		// side triangles.
		int offset = nbDivisions + 1;
		for (int i = 0; i < nbDivisions; i++) {
			// For segment i: v1 is bottom i, v1+1 is top i, v1+2 is bottom i+1, and v1+3 is top
			// i+1.
			final short v1 = (short) (offset + 4 * i);
			final short v2 = (short) (v1 + 2);
			final short v3 = (short) (v1 + 3);
			indices[index++] = v1;
			indices[index++] = v2;
			indices[index++] = (short) (v1 + 1);
			indices[index++] = v2;
			indices[index++] = v3;
			indices[index++] = (short) (v1 + 1);
		}

		// top triangles.
		offset = nbVertices - nbDivisions - 1;
		for (int i = 0; i < nbDivisions - 1; i++) {
			indices[index++] = (short) (nbVertices - 1);
			indices[index++] = (short) (offset + i);
			indices[index++] = (short) ((offset + i + 1) % (nbVertices));
		}
		indices[index++] = (short) (nbVertices - 1);
		// nbVertices-2 is the last top ring vertex, closing the top fan.
		indices[index++] = (short) (nbVertices - 2);
		indices[index++] = (short) offset;

		setMesh(vertices, indices, true);
	}
}
