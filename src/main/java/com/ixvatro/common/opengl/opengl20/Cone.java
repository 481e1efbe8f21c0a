/*
 * Builds a cone or truncated cone centred on the origin with its axis along z, from the bottom cap
 * at -height/2 to the top cap at +height/2. Positions are written into a flat array; then triangle
 * indices are built for the bottom fan, the side quads and the top fan. Normals are computed from
 * those triangles and interleaved with the positions before init.
 */
package com.ixvatro.common.opengl.opengl20;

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
		// The triangles are one per division for each cap plus two per side quad. With 8 divisions
		// that is 32 triangles and 8+1+32+8+1 = 50 vertices.
		final int nbTriangles = nbDivisions + 2 * nbDivisions + nbDivisions;

		final float[] vertices = new float[3 * nbVertices];
		// The step angle is in radians: 4 divisions give π/2.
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
			// Each division gets four side vertices of its own (bottom i, top i, bottom i+1, top
			// i+1), so the side faces share no vertices with the caps.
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
			// Order (0, i+2, i+1) runs clockwise seen from +z, so bottom triangles wind opposite
			// to the top ones.
			indices[index++] = 0;
			indices[index++] = (short) (i + 2);
			indices[index++] = (short) (i + 1);
		}
		// This closing triangle joins the last bottom circle vertex back to vertex 1.
		indices[index++] = 0;
		indices[index++] = (short) 1;
		indices[index++] = (short) nbDivisions;

		// side triangles.
		int offset = nbDivisions + 1;
		for (int i = 0; i < nbDivisions; i++) {
			// v1 is bottom i, v1+1 is top i, v2 is bottom i+1 and v3 is top i+1; the quad is split
			// into two triangles sharing v2 and v1+1.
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
		// The closing top triangle uses the centre, the last top circle vertex and the first one.
		indices[index++] = (short) (nbVertices - 1);
		indices[index++] = (short) (nbVertices - 2);
		indices[index++] = (short) offset;

		// Indices are shorts, so nbVertices = 6n+2 must stay at or below 32767, which means at
		// most 5460 divisions.
		init(mergeVerticesAndNormals(vertices, calculateNormals(vertices, indices)), indices, 4, true,
				false, -1);
	}
}
