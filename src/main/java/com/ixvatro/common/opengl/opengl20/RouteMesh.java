/*
 * Turns a route into a flat ribbon at height 0, drawn as one triangle strip without normals. Each
 * route point adds two vertices offset to either side of the path, and two extra vertices before
 * the first point and after the last cap the ends. At interior points the side vertices sit where
 * the offset lines of the two neighbouring segments cross. Indices just number the vertices in
 * order.
 */
package com.ixvatro.common.opengl.opengl20;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.util.MathHelper;

public class RouteMesh extends Mesh {

	public RouteMesh(final Route route, final float width) {

		// Two vertices per point plus four cap vertices, which fits when the route has at least
		// two points: 3 points give 10 vertices and 30 floats.
		final float[] vertices = new float[(route.getNumRoutePoints() * 2 + 4) * 3];   
		int currPos = 0;
		
		final PointF a = new PointF();
		final PointF b = new PointF();
		final PointF c = new PointF();
		final PointF pa = new PointF();
		final PointF pb = new PointF();
		final PointF pc = new PointF();
		final PointF pd = new PointF();
				
		for (int i = 0; i < route.getNumRoutePoints(); i++) {
			final RoutePoint p1 = route.getPoint(i);
			RoutePoint p0 = null;
			RoutePoint p2 = null;

			if (i > 0) {
				p0 = route.getPoint(i-1);
			}
			
			if (i < route.getNumRoutePoints()-1) {
				p2 = route.getPoint(i+1);
			}
			
			// Start cap: a and b form a short segment that starts width/2 behind the first point
			// and ends at it, so pa lands width/2 back and width/2 to each side, half the body's
			// offset, which tapers the strip.
			if (i == 0 && p2 != null) {
				final double dx = p2.x-p1.x;
				final double dy = p2.y-p1.y;
				final double norm = Math.sqrt(dx*dx+dy*dy);
				a.x = (float) (p1.x - dx/norm*width/2.0);
				a.y = (float) (p1.y - dy/norm*width/2.0);
				b.x = (float) (p1.x);
				b.y = (float) (p1.y);
				getParallelLine(a, b, width/2.0f, pa, pb);		
				vertices[currPos++] = pa.x;	
				vertices[currPos++] = 0; 
				vertices[currPos++] = pa.y;
				getParallelLine(a, b, -width/2.0f, pa, pb);		
				vertices[currPos++] = pa.x;	
				vertices[currPos++] = 0; 
				vertices[currPos++] = pa.y;					
			}
			
			if (p2 != null && p0 != null) {
			
				a.x = (float) (p0.x);
				a.y = (float) (p0.y);
				
				b.x = (float) (p1.x);
				b.y = (float) (p1.y);
				
				c.x = (float) (p2.x);
				c.y = (float) (p2.y);
				
				getParallelLine(a, b, width, pa, pb);
				getParallelLine(b, c, width, pc, pd);
				// The two offset lines cross at the joint; with no intersection returned, or one
				// more than 20 units from the first line's offset end, that end is used instead,
				// which bounds spikes at sharp turns.
				PointF pe = MathHelper.getLineIntersection(pa, pb, pc, pd);
				if (pe == null) pe = new PointF(pb.x, pb.y);
				if (PointF.length(pe.x-pb.x, pe.y-pb.y) > 20) pe = new PointF(pb.x, pb.y);

				getParallelLine(a, b, -width, pa, pb);
				getParallelLine(b, c, -width, pc, pd);
				PointF pf = MathHelper.getLineIntersection(pa, pb, pc, pd);
				if (pf == null) pf = new PointF(pb.x, pb.y);
				if (PointF.length(pf.x-pb.x, pf.y-pb.y) > 20) pf = pb;

				vertices[currPos++] = pe.x;
				vertices[currPos++] = 0f;
				vertices[currPos++] = pe.y;

				vertices[currPos++] = pf.x;
				vertices[currPos++] = 0f;
				vertices[currPos++] = pf.y;

			} else if (p2 == null) {
				a.x = (float) (p0.x);
				a.y = (float) (p0.y);
				
				b.x = (float) (p1.x);
				b.y = (float) (p1.y);
				
				getParallelLine(a, b, width, pa, pb);
				
				vertices[currPos++] = pb.x;
				vertices[currPos++] = 0; 
				vertices[currPos++] = pb.y;
				
				getParallelLine(a, b, -width, pa, pb);
				
				vertices[currPos++] = pb.x;
				vertices[currPos++] = 0; 
				vertices[currPos++] = pb.y;				
				
			} else if (p0 == null) {
				a.x = (float) (p1.x);
				a.y = (float) (p1.y);
				
				b.x = (float) (p2.x);
				b.y = (float) (p2.y);
				
				getParallelLine(a, b, width, pa, pb);
				
				vertices[currPos++] = pa.x;
				vertices[currPos++] = 0; 
				vertices[currPos++] = pa.y;
				
				getParallelLine(a, b, -width, pa, pb);
				
				vertices[currPos++] = pa.x;
				vertices[currPos++] = 0; 
				vertices[currPos++] = pa.y;				
				
			}
			
			// Mirrors the start cap with a short segment reaching width/2 past the last point,
			// taking its far end on each side.
			if (i == route.getNumRoutePoints()-1 && p0 != null) {
				final double dx = p1.x-p0.x;
				final double dy = p1.y-p0.y;
				final double norm = Math.sqrt(dx*dx+dy*dy);
				a.x = (float) (p1.x);
				a.y = (float) (p1.y);
				b.x = (float) (p1.x + dx/norm*width/2.0);
				b.y = (float) (p1.y + dy/norm*width/2.0);
				getParallelLine(a, b, width/2.0f, pa, pb);		
				vertices[currPos++] = pb.x;	
				vertices[currPos++] = 0; 
				vertices[currPos++] = pb.y;
				getParallelLine(a, b, -width/2.0f, pa, pb);		
				vertices[currPos++] = pb.x;	
				vertices[currPos++] = 0; 
				vertices[currPos++] = pb.y;					
			}

		}
		
		// A strip alternates sides, so vertices 0,1,2 form the first triangle, 1,2,3 the next, and
		// so on.
		final short[] indices = new short[vertices.length/3];

		for (short i = 0; i < indices.length; i++) {
			indices[i] = i;
		}
		
		init(vertices, indices, GLES20.GL_TRIANGLE_STRIP, false, false, -1);
	}
	
	/**
	 * Shifts segment a–b sideways by width along (dy,−dx)/length and writes the moved ends into pa
	 * and pb; a negative width moves to the other side. Example: a=(0,0), b=(2,0), width 1 give
	 * pa=(0,−1) and pb=(2,−1).
	 */
	protected void getParallelLine(PointF a, PointF b, float width, PointF pa, PointF pb) {
		float dx = b.x-a.x;
		float dy = b.y-a.y;
		float norm = (float) Math.sqrt(dx*dx+dy*dy);

		float tmp = -(dx/norm*width);
		dx = dy/norm*width;
		dy = tmp;
		pa.x = a.x + dx;
		pa.y = a.y + dy;
		pb.x = b.x + dx;
		pb.y = b.y + dy;
	}
}
