package com.ixvatro.common.opengl.opengl10;

/**
 * A cylinder.
 *
 */
public class Cylinder extends Cone {
	/**
	 * Constructor.
	 *
	 * @param radius the radius of the cylinder
	 * @param height the height of the cylinder
	 * @param nbDivisions the divisions for approximating the circles
	 */
	public Cylinder(final float radius, final float height, final int nbDivisions) {
		// Equal radii make the sides vertical, with full discs at both ends.
		super(radius, radius, height, nbDivisions);
	}
}
