package com.ixvatro.common.opengl.opengl10;

/**
 * A box of the given width, height and depth, centred on the origin.
 */
public class Cube extends Mesh {

	public Cube(float width, float height, float depth) {
		float w = width / 2, h = height / 2, d = depth / 2;
		float[] vertices = {
				-w, -h, -d,  w, -h, -d,  w, h, -d,  -w, h, -d,
				-w, -h, d,  w, -h, d,  w, h, d,  -w, h, d};
		short[] indices = {
				0, 3, 2, 0, 2, 1,   // back
				4, 5, 6, 4, 6, 7,   // front
				0, 4, 7, 0, 7, 3,   // left
				1, 2, 6, 1, 6, 5,   // right
				3, 7, 6, 3, 6, 2,   // top
				0, 1, 5, 0, 5, 4};  // bottom
		setMesh(vertices, indices, true);
	}
}
