package com.ixvatro.efa.util;

import android.graphics.PointF;
import android.location.Location;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

/**
 * This class contains several helpful methods to handle geometrical calculations
 */
public class MathHelper
{
	/**
	 * Returns the angle between two vectors
	 * @param v0x x-value of first vector
	 * @param v0y y-value of first vector
	 * @param v1x x-value of second vector
	 * @param v1y y-value of second vector
	 * @return angle between the two vectors in rad
	 */
	public static double getAngleBetweenVectors(double v0x,double v0y,double v1x,double v1y)
	{
		double angle1 = Math.atan2(v1y, v1x);
		double angle2 = Math.atan2(v0y, v0x);
		// Not normalised: the result lies between -2*pi and 2*pi, e.g. v0=(0,-1), v1=(-1,0) gives
		// pi-(-pi/2) = 3*pi/2.
		return angle1 - angle2;
	}
	
	/**
	 * Calculates the intersection point of two lines defined by their start and end points
	 * @param l1Start start point of line 1
	 * @param l1End end point of line 1
	 * @param l2Start start point of line 2
	 * @param l2End end point of line 2
	 * @return intersection point of the lines, or null if the lines are parallel
	 */
	public static PointF getLineIntersection(PointF l1Start,PointF l1End,PointF l2Start,PointF l2End)
	{
		float A1,A2,B1,B2,C1,C2,D; 
		 
		A1 = l1Start.x-l1End.x;
		B1 = l2Start.y-l2End.y;
		C1 = (l1Start.x*l1End.y)-(l1Start.y*l1End.x);
		
		A2 = l1Start.y-l1End.y;
		B2 = l2Start.x-l2End.x;
		C2 = (l2Start.x*l2End.y)-(l2Start.y*l2End.x);
		 
		D = A1*B1-A2*B2;
		 
		// Only an exact zero counts as parallel, and a line of zero length also gives zero here.
		if(D == 0)     // intersection does not exist
			return null;
		else
		{
			// The lines are treated as infinite, so the point may lie outside both segments.
			float x = ((C1*B2-A1*C2)/D);
		    float y = ((C1*B1-A2*C2)/D);
		    return new PointF(x,y);
		}
	}

	/**
	 * Returns the closest point on the given route to an odv and the angle between the segment of the given route and the vertical axis
	 * @param odv the position of the odv
	 * @param route the route
	 * @return the closest point on the given route and the angle between the segment of the given route and the vertical axis  
	 */
	public static TwoReturnValues<RoutePoint,Float> closestPointOnRoute(Odv odv, Route route)
	{
		TwoReturnValues<RoutePoint,Float> retValues = new TwoReturnValues<RoutePoint,Float>();
		double shortestDistance = Double.MAX_VALUE;
		double xClosest=0,yClosest=0;
		float angle = 0;
		double A,B,C,D,dot,normSquared,dist,param=0,xx,yy,dx,dy;
		
		// With fewer than two route points no segment is checked, and (0,0) with angle 0 is
		// returned.
		for (int i=0;i<route.getNumRoutePoints()-1;i++)
		{
			RoutePoint p0 = route.getPoint(i);
			RoutePoint p1 = route.getPoint(i+1);
			A = odv.getCoordX() - p0.x;
			B = odv.getCoordY() - p0.y;
			C = p1.x - p0.x;
			D = p1.y - p0.y;
			
			dot = A*C + B*D;
			normSquared = C*C + D*D;
			// Projection as a fraction of the segment length: p0=(0,0), p1=(10,0), odv=(4,3) gives
			// 40/100 = 0.4, point (4,0), distance 3. A zero-length segment gives 0/0 = NaN, so its
			// distance is NaN and it never wins.
			param = dot / normSquared;

			if (param < 0) 
			{
				xx = p0.x;
				yy = p0.y;
			}
			else if (param > 1) 
			{
				xx = p1.x;
				yy = p1.y;
			}
			else 
			{
				xx = p0.x + param * C;
				yy = p0.y + param * D;
			}

			dx = odv.getCoordX() - xx;
			dy = odv.getCoordY() - yy;
			dist = Math.sqrt(dx*dx + dy*dy);
			// Strict less-than keeps the earlier segment on ties.
			if (dist < shortestDistance)
			{
				shortestDistance = dist;
				xClosest = xx;
				yClosest = yy;
				// Measured in rad from direction (0,-1); a segment along +x gives 0-(-pi/2) =
				// pi/2.
				angle = (float)getAngleBetweenVectors(0,-1,C,D);
			}
		}		
		
		retValues.firstValue = new RoutePoint(xClosest,yClosest);
		retValues.secondValue = angle;

		return retValues;
	}
	
	/**
	 * Returns the closest upcoming point on a route to an odv
	 * @param odv the position of the odv
	 * @param route the given route
	 * @return the end point of the closest route segment, or null if the route has no segments
	 */
	public static RoutePoint getClosestUpcomingPointOnRoute(Odv odv, Route route)
	{
		double shortestDistance = Double.MAX_VALUE;
		RoutePoint closestPoint = null;
		double A,B,C,D,dot,normSquared,dist,param=0,xx,yy,dx,dy;
		
		for (int i=0;i<route.getNumRoutePoints()-1;i++)
		{
			RoutePoint p0 = route.getPoint(i);
			RoutePoint p1 = route.getPoint(i+1);
			A = odv.getCoordX() - p0.x;
			B = odv.getCoordY() - p0.y;
			C = p1.x - p0.x;
			D = p1.y - p0.y;
			
			dot = A*C + B*D;
			normSquared = C*C + D*D;
			param = dot / normSquared;

			if (param < 0) 
			{
				xx = p0.x;
				yy = p0.y;
			}
			else if (param > 1) 
			{
				xx = p1.x;
				yy = p1.y;
			}
			else 
			{
				xx = p0.x + param * C;
				yy = p0.y + param * D;
			}

			dx = odv.getCoordX() - xx;
			dy = odv.getCoordY() - yy;
			dist = Math.sqrt(dx*dx + dy*dy);
			if (dist < shortestDistance)
			{
				shortestDistance = dist;
				// If the odv sits on a shared vertex, the earlier segment wins the tie, so that
				// vertex itself is returned. Fewer than two points return null.
				closestPoint = route.getPoint(i + 1);
			}
		}		
		
		return closestPoint;
	}
	
	/**
	 * Returns the closest passed point on a route to an odv
	 * @param odv the position of the odv
	 * @param route the given route
	 * @return the start point of the closest route segment, or null if the route has no segments
	 */
	public static RoutePoint getClosestPassedPointOnRoute(Odv odv, Route route)
	{
		double shortestDistance = Double.MAX_VALUE;
		RoutePoint closestPoint = null;
		double A,B,C,D,dot,normSquared,dist,param=0,xx,yy,dx,dy;
		
		for (int i=0;i<route.getNumRoutePoints()-1;i++)
		{
			RoutePoint p0 = route.getPoint(i);
			RoutePoint p1 = route.getPoint(i+1);
			A = odv.getCoordX() - p0.x;
			B = odv.getCoordY() - p0.y;
			C = p1.x - p0.x;
			D = p1.y - p0.y;
			
			dot = A*C + B*D;
			normSquared = C*C + D*D;
			param = dot / normSquared;

			if (param < 0) 
			{
				xx = p0.x;
				yy = p0.y;
			}
			else if (param > 1) 
			{
				xx = p1.x;
				yy = p1.y;
			}
			else 
			{
				xx = p0.x + param * C;
				yy = p0.y + param * D;
			}

			dx = odv.getCoordX() - xx;
			dy = odv.getCoordY() - yy;
			dist = Math.sqrt(dx*dx + dy*dy);
			if (dist < shortestDistance)
			{
				shortestDistance = dist;
				// Start point of the nearest segment; ties and short routes behave as in
				// getClosestUpcomingPointOnRoute.
				closestPoint = route.getPoint(i);
			}
		}		
		
		return closestPoint;
	}
	
	/**
	 * Returns the center point of a route line defined by two points
	 * @param p1 point 1
	 * @param p2 point 2
	 * @return the center point
	 */
	public static PointF getLineCenterPoint(PointF p1,PointF p2)
	{
		float x = (p1.x + p2.x) / 2.0f;
		float y = (p1.y + p2.y) / 2.0f;
		return new PointF(x,y);
	}

	/**
	 * Calculates the rotation of a map rotation to match the movement direction of a location
	 * @param prevMapRotation the map rotation previous to the calculation
	 * @param prevLocation the location of the previous position 
	 * @param currLocation the current position
	 * @return the rotation to apply to the map, between -180 and 180 degrees
	 */
	public static float getRotation(float prevMapRotation, Location prevLocation,Location currLocation) 
	{
		// Maps e.g. 270 to -90, into the -180..180 range of bearingTo.
		if (prevMapRotation > 180)									// calculate rotation to minimise rotation animation
			prevMapRotation -= 360;
				
		return getRotation(prevMapRotation, prevLocation.bearingTo(currLocation));
	}

	/**
	 * Calculates the rotation of a map rotation to match the movement direction of a location
	 * @param prevMapRotation the map rotation previous to the calculation
	 * @param prevLocation the location of the previous position 
	 * @param currLocation the current position
	 * @return the rotation to apply to the map, between -180 and 180 degrees
	 */
	public static float getRotation(float prevMapRotation, Odv prevLocation,Odv currLocation) 
	{
		double deltaX = currLocation.getCoordX() - prevLocation.getCoordX();
		// The y difference is reversed: moving toward smaller y gives 0, moving along +x gives +90
		// degrees.
		double deltaY = prevLocation.getCoordY() - currLocation.getCoordY();
		
		// calculate angle between two locations
		double x1 = deltaX;
		double y1 = deltaY;
		double x2 = 0;
		double y2 = 1;
		double factor=x1*x2 + y1*y2;
		double norm1=Math.sqrt(x1*x1+y1*y1);
		double norm2=Math.sqrt(x2*x2+y2*y2);
		// Equal positions make norm1 zero, so this is NaN and the returned rotation is NaN too.
		double arcCos = Math.acos(factor/(norm1*norm2));
		double angle =  ((arcCos / Math.PI) *180);
		// acos only gives 0..180, so the sign of deltaX picks the side.
		if (deltaX < 0)
			angle = -angle;
		
		return getRotation(prevMapRotation, (float) angle);
	}

	/**
	 * Calculates the rotation of a map rotation to match the movement direction of a location
	 * @param prevMapRotation the map rotation previous to the calculation
	 * @param newMapRotation the new target map rotation
	 * @return the rotation to apply to the map, between -180 and 180 degrees
	 */
	public static float getRotation(float prevMapRotation, float newMapRotation) 
	{
		float rotation = newMapRotation - prevMapRotation;
		// Takes the shorter direction: prev=170, new=-170 gives -340, which becomes +20.
		if (rotation < -180)									// calculate rotation to minimise rotation animation
			rotation += 360;
		
		if (rotation > 180)									// calculate rotation to minimise rotation animation
			rotation -= 360;
		
		return rotation;
	}
}
