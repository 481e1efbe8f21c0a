package com.ixvatro.efa.gis;

/**
 * The dash pattern of a GIS line class: lengths of the drawn and the gap part, in metres.
 */
public class GISDash {

	private final float dashOn;
	private final float dashOff;

	public GISDash(float dashOn, float dashOff) {
		this.dashOn = dashOn;
		this.dashOff = dashOff;
	}

	public float getDashOn() {
		return dashOn;
	}

	public float getDashOff() {
		return dashOff;
	}
}
