package com.ixvatro.common.opengl.opengl20;

/**
 * A cube.
 */
public class Cube extends Mesh {

	/**
	 * Constructor. Centered around origin.
	 *
	 * @param width
	 *            the width of the cube
	 * @param height
	 *            the height of the cube
	 * @param depth
	 *            the depth of the cube
	 */
	public Cube(final float width, final float height, final float depth) {
		// Each face has its own four vertices, 24 in total, so every corner carries that face's
		// normal instead of an averaged one. The cube is centred on the origin.
		final float halfWidth = width / 2;
		final float halfHeight = height / 2;
		final float halfDepth = depth / 2;

		// vertices [x,y,z, nx,ny,nz] 3 coordinates + 3 normal coordinates
		final float vertices[] = new float[] {
				halfWidth, halfHeight, halfDepth, 0, 1, 0, // index 0
				halfWidth, halfHeight, -halfDepth, 0, 1, 0, // index 1
				-halfWidth, halfHeight, -halfDepth, 0, 1, 0, // index 2
				-halfWidth, halfHeight, halfDepth, 0, 1, 0, // index 3
				halfWidth, -halfHeight, halfDepth, 0, -1, 0, // index 4
				halfWidth, -halfHeight, -halfDepth, 0, -1, 0, // index 5
				-halfWidth, -halfHeight, -halfDepth, 0, -1, 0,// index 6
				-halfWidth, -halfHeight, halfDepth, 0, -1, 0, // index 7
				halfWidth, halfHeight, halfDepth, 1, 0, 0, // index 8
				halfWidth, -halfHeight, halfDepth, 1, 0, 0, // index 9
				halfWidth, -halfHeight, -halfDepth, 1, 0, 0, // index 10
				halfWidth, halfHeight, -halfDepth, 1, 0, 0, // index 11
				-halfWidth, halfHeight, halfDepth, -1, 0, 0, // index 12
				-halfWidth, -halfHeight, halfDepth, -1, 0, 0, // index 13
				-halfWidth, -halfHeight, -halfDepth, -1, 0, 0,// index 14
				-halfWidth, halfHeight, -halfDepth, -1, 0, 0, // index 15
				halfWidth, halfHeight, halfDepth, 0, 0, 1, // index 16
				-halfWidth, halfHeight, halfDepth, 0, 0, 1, // index 17
				-halfWidth, -halfHeight, halfDepth, 0, 0, 1, // index 18
				halfWidth, -halfHeight, halfDepth, 0, 0, 1, // index 19
				halfWidth, halfHeight, -halfDepth, 0, 0, -1, // index 20
				-halfWidth, halfHeight, -halfDepth, 0, 0, -1, // index 21
				-halfWidth, -halfHeight, -halfDepth, 0, 0, -1, // index 22
				halfWidth, -halfHeight, -halfDepth, 0, 0, -1, // index 23
		};

		// indices
		final short indices[] = new short[] { 0, 1, 2, 2, 3, 0, // top
				6, 5, 4, 4, 7, 6, // bottom
				8, 9, 10, 10, 11, 8, // right
				12, 14, 13, 14, 12, 15, // left
				16, 17, 18, 18, 19, 16, 20, 22, 21, 22, 20, 23 // front and back
		};

		// Two triangles per face give 36 indices into the 24 vertices. If a face's vertex order in
		// the table changes, its index order must change too, or that face's winding flips.
		init(vertices, indices, 4, true, false, -1);
	}
}
