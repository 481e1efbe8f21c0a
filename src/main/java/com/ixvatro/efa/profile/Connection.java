/*
 * Holds a route from an origin to a destination through an ordered list of via points, all stored
 * as ViaPoint objects. Odv arguments are wrapped in new ViaPoint instances, and the Odv getters
 * unwrap them again.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Connection implements Serializable {

	private ViaPoint origin;
	private ViaPoint destination;
	private List<ViaPoint> vias = new ArrayList<>();

	public Connection() {
		super();
	}

	public Connection(Odv origin, Odv destination) {
		this.setOrigin(origin);
		this.setDestination(destination);
	}

	public Connection(Odv origin, Odv destination, List<ViaPoint> vias) {
		this.setOrigin(origin);
		this.setDestination(destination);
		this.setVias(vias);
	}

	public Connection(ViaPoint origin, ViaPoint destination) {
		this.setOrigin(origin);
		this.setDestination(destination);
	}

	public Connection(ViaPoint origin, ViaPoint destination, List<ViaPoint> vias) {
		this.setOrigin(origin);
		this.setDestination(destination);
		this.setVias(vias);
	}

	/**
	 * Matches only Connections whose origin, destination and via points agree under
	 * Odv.equalsForEFA, with the vias compared pairwise in order; any via-point detail other than
	 * its point is ignored.
	 */
	public boolean equalsForEFA(Object o) {
		if (! (o instanceof Connection)) return false;
		Connection cnf = (Connection)o;
		if (!cnf.getOrigin().equalsForEFA(this.getOrigin())) return false;
		if (!cnf.getDestination().equalsForEFA(this.getDestination())) return false;
		if (cnf.getVias().size() != this.getVias().size())  return false;
		for (int i = 0; i < cnf.getVias().size(); i++) {
			ViaPoint cnfvia = cnf.getVias().get(i);
			ViaPoint thisvia = this.getVias().get(i);
			if (!cnfvia.getPoint().equalsForEFA(thisvia.getPoint())) return false;
		}
    		
		return true;
	}

	public Odv getDestination() {
		return destination.getPoint();
	}

	public ViaPoint getDestinationAsViaPoint() {
		return destination;
	}

	/**
	 * Joins the two names with a right arrow, so origin Aachen and destination Bonn give "Aachen →
	 * Bonn".
	 */
	public String getFromToString() {
		return origin.getPoint().getName() + " \u2192 " + destination.getPoint().getName();
	}

	public Odv getOrigin() {
		return origin.getPoint();
	}

	public ViaPoint getOriginAsViaPoint() {
		return origin;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this connection.
	 */
	public List<ViaPoint> getVias() {
		return vias;
	}

	public void setDestination(Odv destination) {
		this.destination = new ViaPoint(destination);
	}

	public void setDestination(ViaPoint destination) {
		this.destination = destination;
	}
	
	public void setOrigin(ViaPoint origin) {
		this.origin = origin;
	}

	public void setOrigin(Odv origin) {
		this.origin = new ViaPoint(origin);
	}

	/**
	 * Keeps the given list reference rather than copying it.
	 */
	public void setVias(List<ViaPoint> vias) {
		this.vias = vias;
	}

}
