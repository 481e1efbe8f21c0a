/*
 * Serializable via point pairing an Odv with a mot and an interchange duration. The mot defaults
 * to -1 and the duration to 0 when a shorter constructor omits them.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

public class ViaPoint implements Serializable {
	
	private Odv point;
	private int mot = -1;
	private int interchangeDuration = 0;
	
	public ViaPoint() {
	}
	
	public ViaPoint(Odv point) {
		this.point = point;
	}
	
	public ViaPoint(Odv point, int interchangeDuration) {
		this.point = point;
		this.interchangeDuration = interchangeDuration;
	}
	
	public ViaPoint(Odv point, int mot, int interchangeDuration) {
		this.point = point;
		this.mot = mot;
		this.interchangeDuration = interchangeDuration;
	}
	
	public Odv getPoint() {
		return point;
	}
	
	public void setPoint(Odv point) {
		this.point = point;
	}
	
	public int getMot() {
		return mot;
	}
	
	public void setMot(int mot) {
		this.mot = mot;
	}
	
	public int getInterchangeDuration() {
		return interchangeDuration;
	}
	
	public void setInterchangeDuration(int interchangeDuration) {
		this.interchangeDuration = interchangeDuration;
	}
	
	public ViaPoint copy() {
		ViaPoint copy = new ViaPoint();
		// Deep-copies the point through Odv.copy(), so a null point makes copy() throw
		// NullPointerException.
		copy.point = point.copy();
		copy.mot = mot;
		copy.interchangeDuration = interchangeDuration;
		return copy;
	}
	
}
