/*
 * Fills a flat polygon at height 0 as a fan of triangles from the route's first point, writing
 * each vertex with a fixed up normal (0,1,0) so the data is already interleaved for init.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

public class PolygonMesh extends Mesh {

	public PolygonMesh(final Route route, boolean byIndices) {
		
		
		// n points give n-2 triangles of three vertices at six floats each: 5 points give 3
		// triangles, 54 floats and 9 indices.
		final float[] vertices = new float[(route.getNumRoutePoints()-2)*3*6];
		final short[] indices = new short[(route.getNumRoutePoints()-2)*3];
		final RoutePoint p1 = route.getPoint(0);
		int i = 1;
		int currPos = 0;
		while (i < route.getNumRoutePoints()-1) {
			final RoutePoint p2 = route.getPoint(i);
			final RoutePoint p3 = route.getPoint(i+1);
			
			vertices[currPos++] = (float) p1.getX();
			vertices[currPos++] = 0f;
			vertices[currPos++] = (float) p1.getY();
			
			vertices[currPos++] = 0f;
			vertices[currPos++] = 1f;
			vertices[currPos++] = 0f;
			
			vertices[currPos++] = (float) p2.getX();
			vertices[currPos++] = 0f;
			vertices[currPos++] = (float) p2.getY();
			
			vertices[currPos++] = 0f;
			vertices[currPos++] = 1f;
			vertices[currPos++] = 0f;
			
			vertices[currPos++] = (float) p3.getX();
			vertices[currPos++] = 0f;
			vertices[currPos++] = (float) p3.getY();
			
			vertices[currPos++] = 0f;
			vertices[currPos++] = 1f;
			vertices[currPos++] = 0f;
			
			
			i++;
		}

		// Here false keeps the order and true swaps the last two indices of each triangle, the
		// reverse of PolygonBorderMesh; the stored normals stay (0,1,0), only the winding changes.
		if (!byIndices) {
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

		init(vertices, indices, GLES20.GL_TRIANGLES, true, false, -1);
		
	}

}
