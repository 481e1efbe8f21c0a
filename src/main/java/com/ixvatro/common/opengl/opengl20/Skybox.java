/*
 * Builds a box mesh centered on the origin from its full width, height and length. Each of the six
 * faces gets four vertices of its own and two triangles, and the arrays are then handed to the
 * inherited init.
 */
package com.ixvatro.common.opengl.opengl20;

public class Skybox extends Mesh {

    /**
     *
     * Skybox coordinates:
     *         v3------v2
     *        /|      /|
     *       v0------v1|
     *       | |     | |
     *       | v7----|-v6
     *       |/      |/
     *       v4------v5
     */
    public Skybox(float width, float height, float length) {
        setUseLight(false);
        // The arguments are full extents, so they are halved to make the box run from minus half
        // to plus half on each axis. For example, width 10 gives x from -5 to 5.
        width/=2;
        height/=2;
        length/=2;
        // Each row is a position followed by a unit vector pointing into the box, so the faces are
        // oriented for viewing from inside. The top face at +height uses 0,-1,0 and the +width
        // face uses -1,0,0. Corners are not shared between faces, which gives 24 rows.
        float[] vertices = new float[]{
                width, height, length, 0, -1, 0,
                width, height, -length, 0, -1, 0,
                -width, height, -length, 0, -1, 0,
                -width, height, length, 0, -1, 0,
                width, -height, length, 0, 1, 0,
                width,-height, -length, 0, 1, 0,
                -width, -height, -length, 0, 1, 0,
                -width, -height, length, 0, 1, 0,
                width, height, length, -1, 0, 0,
                width, -height, length, -1, 0, 0,
                width, -height, -length, -1, 0, 0,
                width, height, -length, -1, 0, 0,
                -width, height, length, 1, 0, 0,
                -width, -height, length, 1, 0, 0,
                -width, -height, -length, 1, 0, 0,
                -width, height, -length, 1, 0, 0,
                width, height, length, 0, 0, -1,
                -width, height, length, 0, 0, -1,
                -width, -height, length, 0, 0, -1,
                width, -height, length, 0, 0, -1,
                width, height, -length, 0, 0, 1,
                -width, height, -length, 0, 0, 1,
                -width, -height, -length, 0, 0, 1,
                width, -height, -length, 0, 0, 1
        };
        // Create an array of indexes where each 3-tuple indicating a triangle as a counter-clockwise-sequence of the
        // vertices above.
        short[] indexes = new short[]{
                0,2,1, 2,0,3,
                6,4,5, 4,6,7,
                8,10,9, 10,8,11,
                12,13,14, 14,15,12,
                16,18,17, 18,16,19,
                20,21,22, 22,23,20
        };

        init(vertices, indexes, 4, true, false, -1);
    }
}
