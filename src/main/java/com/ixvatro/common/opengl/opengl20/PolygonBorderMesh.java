/*
 * Builds vertical walls along a route: each pair of consecutive points becomes a quad of two
 * triangles rising from height 0 to width, with route x and y placed on the GL x and z axes. Face
 * normals from calculateNormals are interleaved with the positions and uploaded through init.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

public class PolygonBorderMesh extends Mesh {

	public PolygonBorderMesh(final Route route, float width, boolean byIndices) {
		
		
		// Six vertices of three floats per segment: a route of 4 points gives 3 segments, 54
		// floats and 18 indices. One point gives empty arrays.
		final float[] vertices = new float[(route.getNumRoutePoints()-1)*3*6];
		final short[] indices = new short[(route.getNumRoutePoints()-1)*6];
		int i = 0;
		int currPos = 0;
		while (i < route.getNumRoutePoints()-1) {
			final RoutePoint p1 = route.getPoint(i);
			final RoutePoint p2 = route.getPoint(i+1);
			
			vertices[currPos++] = (float) p1.getX();
			vertices[currPos++] = 0f;
			vertices[currPos++] = (float) p1.getY();
			
			vertices[currPos++] = (float) p1.getX();
			vertices[currPos++] = width;
			vertices[currPos++] = (float) p1.getY();

			vertices[currPos++] = (float) p2.getX();
			vertices[currPos++] = width;
			vertices[currPos++] = (float) p2.getY();

			vertices[currPos++] = (float) p2.getX();
			vertices[currPos++] = width;
			vertices[currPos++] = (float) p2.getY();

			vertices[currPos++] = (float) p2.getX();
			vertices[currPos++] = 0f;
			vertices[currPos++] = (float) p2.getY();

			vertices[currPos++] = (float) p1.getX();
			vertices[currPos++] = 0f;
			vertices[currPos++] = (float) p1.getY();
			
			
			i++;
		}
	
		// true keeps the listed order; false swaps the last two indices of each triangle,
		// reversing its winding and so the normal calculateNormals derives for it.
		if (byIndices) {
			for (int v=0; v < indices.length; v++) {
				indices[v] = (short) v;
			}
		} else {
			for (int v=0; v < indices.length; v+=3) {
				indices[v] = (short) v;
				indices[v+1] = (short) (v+2);
				indices[v+2] = (short) (v+1);
			}			
		}

		init(mergeVerticesAndNormals(vertices, calculateNormals(vertices, indices)), indices, GLES20.GL_TRIANGLES, true, false, -1);
		
	}

}
