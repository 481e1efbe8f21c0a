/*
 * Holds a Veloc together with its current and previous positions, both -1 until set.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import com.ixvatro.efa.basic.Veloc;

public class VehiclePositionOnLayout
{
	public Veloc vehicle;
	public int position = -1;
	public int previousPosition = -1;

	public VehiclePositionOnLayout(Veloc vehicle)
	{
		this.vehicle = vehicle;
	}
}
