/*
 * A GIS area built from outer boundary routes and hole routes, with a binary form that follows the
 * base-class fields. fromBytes reads a two-byte route count and then, for each route, a two-byte
 * point count followed by four-byte x and y values. All area routes come first, then all hole
 * routes. toBytes writes the same layout with coordinates scaled by 100, so the two methods must
 * change together.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Area extends GISObject {

	//Area Routes
	private ArrayList <Route> areaRoutes = new ArrayList<Route>();
	//Hole Routes
	private ArrayList <Route> holeRoutes = new ArrayList<Route>();
	
	public Area() {
		super();
		gisType = GisType.GIS_TYPE_AREA;
	}

	@Override
	public void fromBytes(ByteArrayInputStream bis) {
		// Base-class fields must be read first so the stream is positioned at the route counts.
		super.fromBytes(bis);
		byte[] bytes = new byte[8];
		DataConverter dc = DataConverter.getInstance();

		//Area Routes
		bis.read(bytes,0,2); //Length
		int numRoutes = dc.getWORD(bytes, 0);
		Route route = new Route();
		// Routes are appended to the existing lists, so calling this on an area that already has
		// routes adds to them.
		for (int j = 0; j < numRoutes; j++) {
			route = new Route();
			bis.read(bytes,0,2); //Length
			int numRoutePoints = dc.getWORD(bytes, 0);
			for (int k = 0; k < numRoutePoints; k++)
			{
				bis.read(bytes,0,4);
				double xroutepoint = dc.getDWORD(bytes, 0);
				bis.read(bytes,0,4);
				double yroutepoint = dc.getDWORD(bytes, 0);
				// Dividing by 100 reverses the scaling that toBytes applies.
				RoutePoint routePoint = new RoutePoint((xroutepoint/(double)100),(yroutepoint/(double)100));
				route.addPoint(routePoint);
			}
			areaRoutes.add(route);
		}
		
		//Hole Routes
		bis.read(bytes,0,2); //Length
		numRoutes = dc.getWORD(bytes, 0);
		route = new Route();
		for (int j = 0; j < numRoutes; j++) {
			route = new Route();
			bis.read(bytes,0,2); //Length
			int numRoutePoints = dc.getWORD(bytes, 0);
			for (int k = 0; k < numRoutePoints; k++)
			{
				bis.read(bytes,0,4);
				double xroutepoint = dc.getDWORD(bytes, 0);
				bis.read(bytes,0,4);
				double yroutepoint = dc.getDWORD(bytes, 0);
				RoutePoint routePoint = new RoutePoint((xroutepoint/(double)100),(yroutepoint/(double)100));
				route.addPoint(routePoint);
			}
			holeRoutes.add(route);
		}		
	}
	    
    public void addAreaRoute(Route route)
    {
    	areaRoutes.add(route);
    }
    
    public void addHoleRoute(Route route)
    {
    	holeRoutes.add(route);
    }
    
    /**
     * Throws IndexOutOfBoundsException when the area has no outer routes.
     */
    public Route getRoute() {
    	return areaRoutes.get(0);
    }  

    public void setRoute(Route route) {
    	// Replaces every outer route with the given one and leaves hole routes untouched.
    	areaRoutes.clear();
		areaRoutes.add(route);
    }

    public ArrayList<Route> getAreaRoutes() {
    	return areaRoutes;
    }

    public void setAreaRoutes(ArrayList<Route> areaRoutes) {
    	// Keeps the caller's list itself, so later changes to it show up here.
    	this.areaRoutes = areaRoutes;
    }

    public ArrayList<Route> getHoleRoutes() {
    	return holeRoutes;
    }

    public void setHoleRoutes(ArrayList<Route> holeRoutes) {
    	this.holeRoutes = holeRoutes;
    }
    
	@Override
	public void toBytes(ByteArrayOutputStream bos) throws IOException {
		super.toBytes(bos);
		DataConverter dc = DataConverter.getInstance();
	    bos.write(dc.WORDToBytes(areaRoutes.size()));
	    for (Route route : areaRoutes) {
	    	bos.write(dc.WORDToBytes(route.getNumRoutePoints()));
			for (int i=0; i<route.getNumRoutePoints(); i++)
			{
				RoutePoint p = route.getPoint(i);
				// Values are rounded to the nearest hundredth, for example 123.456 is written as 12346
				// and read back as 123.46.
				bos.write(dc.DWORDToBytes(Math.round(p.getX()*100)));
				bos.write(dc.DWORDToBytes(Math.round(p.getY()*100)));
			}
	    }
	    bos.write(dc.WORDToBytes(holeRoutes.size()));
	    for (Route route : holeRoutes) {
	    	bos.write(dc.WORDToBytes(route.getNumRoutePoints()));
			for (int i=0; i<route.getNumRoutePoints(); i++)
			{
				RoutePoint p = route.getPoint(i);
				bos.write(dc.DWORDToBytes(Math.round(p.getX()*100)));
				bos.write(dc.DWORDToBytes(Math.round(p.getY()*100)));
			}
	    }
	}
	
	
	@Override
	public String toString() {
		// Routes are not included. Each attribute ends with a comma, including the last one.
		String ret = "Name:"+getName()+";ID:"+getID()+";Coords:"+getCenterCoordX()+","+getCenterCoordY()+","+getLevel()+";sortKey:"+getSortKey()+";zIndex:"+getzIndex();
		if (getAttributes() != null && getAttributes().size() > 0) {
			ret += ";Attributes:";
			for (String key : getAttributes().keySet())
			{
				String value = getAttributes().get(key);
				ret += key+"="+value+",";
			}
		}
		return ret;
	}

	
}
