/*
 * Groups the areas, streets and points that share one block key. Items are added through the add
 * methods and read back through getters that return the live lists. The contains methods treat two
 * items as equal when both ID and name match. The copy constructor builds new lists but shares the
 * same item objects with the source block.
 */
package com.ixvatro.efa.gis;

import java.util.ArrayList;
import java.util.List;

public class GISBlock {
	
	/**
	 * key to identify block
	 */
	private String key = null;
	
	/**   
	 * Areas 
	 */
	private final ArrayList<Area> areas = new ArrayList <Area>();
	
	/**   
	 * Streets 
	 */
	private final ArrayList<Street> streets = new ArrayList <Street>();
	
	/**   
	 * Points 
	 */
    private final ArrayList<GISPoint> points = new ArrayList <GISPoint>();
    
    /**
     * Copy constructor
     */
    public GISBlock(GISBlock other)
    {
    	key = other.getKey();
    	// addAll puts the source's object references into fresh lists, so editing an area object
    	// affects both blocks.
    	addAreas(other.getAreas());
    	addStreets(other.getStreets());
    	addGISPoints(other.getPoints());
    }

	public GISBlock (String key)
    {
    	this.key = key;
    }
    
    public void addArea (Area area)
    {
    	areas.add(area);
    }
    
    public void addAreas (List<Area> areas)
    {
    	this.areas.addAll(areas);
    }

    public void addAreas (List<Area> areas, boolean streamsIfFilterSet)
    {
		// Unlike the one-argument overload, this adds only areas whose attribute map contains the
		// key tested below.
		for (Area area : areas) {
			if (area.getAttributes().containsKey("")) {
				this.areas.add(area);
			}
		}
    }

    public void addGISPoint (GISPoint point)
    {
    	points.add(point);
    } 
    
    public void addGISPoints (List<GISPoint> points)
    {
    	this.points.addAll(points);
    } 
    
    public void addStreet (Street street)
    {
    	streets.add(street);
    }    
    
    public void addStreets (List<Street> streets)
    {
    	this.streets.addAll(streets);
    }    

    protected boolean containsArea (Area item)
    {
    	if (areas == null || areas.size() == 0)
    		return false;
    	synchronized (areas) {
	    	// Scans from the newest item backwards. A null ID on the argument throws
	    	// NullPointerException.
	    	for (int i = areas.size()-1; i >= 0; i--) {
	    		GISObject area = areas.get(i);
	    		if (item.getID().equals(area.getID()) && item.getName().equals(area.getName()))
	    		{
	    			return true;
	    		}
	    	}
    	}
    	return false;
    }

    protected boolean containsStreet (Street item)
    {
    	if (streets == null || streets.size() == 0)
    		return false;
    	synchronized (streets) {
	    	for (int i = streets.size()-1; i >= 0; i--) {
	    		GISObject item2 = streets.get(i);
	    		if (item.getID().equals(item2.getID()) && item.getName().equals(item2.getName()))
	    		{
	    			return true;
	    		}
	    	}
    	}
    	return false;
    }

    protected boolean containsPoint (GISPoint item)
    {
    	if (points == null || points.size() == 0)
    		return false;
    	synchronized (points) {
	    	for (int i = points.size()-1; i >= 0; i--) {
	    		GISObject item2 = points.get(i);
	    		if (item.getID().equals(item2.getID()) && item.getName().equals(item2.getName()))
	    		{
	    			return true;
	    		}
	    	}
    	}
    	return false;
    }
    
    
    public GISPoint getPointByName (String name)
    {
    	// Returns the first point with an equal name, or null. A null name throws
    	// NullPointerException.
    	for (GISPoint point : points) {
    		if (name.equals(point.getName()))
    			return point;
    	}
    	return null;
    }

	public ArrayList<GISPoint> getPoints() {
		return points;
	}

	public ArrayList<Area> getAreas() {
		return areas;
	}
	
	public void setKey (String key)
    {
    	this.key = key;
    }

	public String getKey() {
		return key;
	}

	public ArrayList<Street> getStreets() {
		return streets;
	}
	
	@Override
	public String toString() {
		// Streets are reported as "lines", and points are not counted.
		return key+" ("+areas.size()+" areas, "+streets.size()+" lines)";
	}
}
