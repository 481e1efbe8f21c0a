package com.ixvatro.common.opengl.opengl10;

/**
 * A pyramid.
 *
 */
public class Pyramid extends Cone {
	/**
	 * Constructor.
	 *
	 * @param radius the radius of the base, used as the cone's top radius
	 * @param height the height
	 */
	public Pyramid(final float radius, final float height) {
		// Four divisions give a square at +height/2 with its apex at -height/2.
		super(radius, 0, height, 4);
	}
}
