/*
 * Holds one line variant that callers fill in through setters and adders. The strings start empty
 * and the lists start empty, never null. getStops and getRoutes return the live lists, so changes
 * made through them change this object.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The stops and the route paths of one line variant, as the line-stop (geo object) request
 * returns them, with the line's name, number, product, destination and description.
 */
public class LineStopSequence implements Serializable {

	private String lineName = "";
	private String lineNumber = "";
	private String product = "";
	private String destination = "";
	private String description = "";
	/**
	 * Stops and routes keep the order in which they were added.
	 */
	private ArrayList<Odv> stops = new ArrayList<Odv>();
	private ArrayList<Route> routes = new ArrayList<Route>();

	public String getLineName() {
		return lineName;
	}

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public void setLineNumber(String lineNumber) {
		this.lineNumber = lineNumber;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<Odv> getStops() {
		return stops;
	}

	public void addStop(Odv stop) {
		stops.add(stop);
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public void addRoute(Route route) {
		routes.add(route);
	}

	/**
	 * Copies the strings by reference, since they are immutable. Each stop and route is copied
	 * with its own copy() into new lists, so adding to or removing from the copy's lists leaves
	 * this sequence's lists unchanged.
	 */
	public LineStopSequence copy() {
		LineStopSequence copy = new LineStopSequence();
		copy.lineName = lineName;
		copy.lineNumber = lineNumber;
		copy.product = product;
		copy.destination = destination;
		copy.description = description;
		for (Odv stop : stops) copy.stops.add(stop.copy());
		for (Route route : routes) copy.routes.add(route.copy());
		return copy;
	}
}
