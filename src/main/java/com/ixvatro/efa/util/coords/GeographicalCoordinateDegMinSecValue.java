package com.ixvatro.efa.util.coords;

/**
 * A single coordinate value in degrees, minutes and seconds.
 */
public class GeographicalCoordinateDegMinSecValue 
{
	
	/**
	 * Converts a decimal degree value to degrees, minutes and seconds.
	 *
	 * @param value the value
	 * @return the geographical coordinate deg min sec value
	 */
	static public GeographicalCoordinateDegMinSecValue Decimal2DegMinSec(double value)
	{
		GeographicalCoordinateDegMinSecValue retValue = new GeographicalCoordinateDegMinSecValue();
		
		// The sign is carried by the degree; minutes and seconds stay non-negative unless the degree is 0. E.g.
		// 10.5125 gives 10 degrees, 30 minutes (from 30.75) and 45 seconds.
		if (value > 0)
		{
			retValue.setDegree((int) Math.floor(value));
			retValue.setMinutes((int) Math.floor((value-retValue.getDegree())*60) );
			retValue.setSeconds((value-retValue.getDegree()-(retValue.getMinutes()/60.0))*3600);
		}
		else
		{
			// Zero and negative values use ceil so the degree keeps the sign: -10.5125 gives -10
			// degrees, 30 minutes and 45 seconds.
			retValue.setDegree((int) Math.ceil(value));
			retValue.setMinutes((int) Math.floor((Math.abs(value)+retValue.getDegree())*60) );
			retValue.setSeconds((Math.abs(value)+retValue.getDegree()-(retValue.getMinutes()/60.0))*3600);
			// Between -1 and 0 the degree is 0 and cannot hold the sign, so minutes and seconds carry it.
			if (retValue.getDegree() == 0 && value < 0)
			{
				retValue.setMinutes(-retValue.getMinutes());
				retValue.setSeconds(-retValue.getSeconds());
			}
		}
		
		
		
		return retValue;
	}
	
	/** The degree. */
	int degree=0;
	
	/** The minutes. */
	int minutes=0;
	
	/**
	 * Converts degrees, minutes and seconds to a decimal degree value.
	 *
	 * @param value the value
	 * @return the decimal degree value
	 */
	static public double DegMinSec2Decimal(GeographicalCoordinateDegMinSecValue value)
	{
		// Minutes and seconds are subtracted when the degree is negative, undoing
		// Decimal2DegMinSec: -10 deg 30 min 45 sec gives -10.5125. A degree of 0 counts as
		// positive.
		if (value.getDegree() >= 0)
			return value.getDegree() + value.getMinutes()/60.0 + value.getSeconds()/3600.0; 
		else
			return value.getDegree() - value.getMinutes()/60.0 - value.getSeconds()/3600.0; 
	}

	/** The seconds. */
	double seconds=0;
	
	/**
	 * Instantiates a new geographical coordinate deg min sec value as a copy of another one.
	 *
	 * @param value the value
	 */
	public GeographicalCoordinateDegMinSecValue(GeographicalCoordinateDegMinSecValue value) 
	{
		// Copies the three primitive fields, so the new value is independent of the old one.
		this.degree = value.degree;
		this.minutes = value.minutes;
		this.seconds = value.seconds;
	}
	
	/**
	 * Instantiates a new geographical coordinate deg min sec value.
	 */
	public GeographicalCoordinateDegMinSecValue()
	{
		
	}

	/**
	 * Instantiates a new geographical coordinate deg min sec value.
	 *
	 * @param degree the degree
	 * @param minutes the minutes
	 * @param seconds the seconds
	 */
	public GeographicalCoordinateDegMinSecValue(int degree, int minutes, double seconds) 
	{
		this.degree = degree;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	/**
	 * Gets the degree.
	 *
	 * @return the degree
	 */
	public int getDegree() {
		return degree;
	}

	/**
	 * Gets the minutes.
	 *
	 * @return the minutes
	 */
	public int getMinutes() {
		return minutes;
	}

	/**
	 * Gets the seconds.
	 *
	 * @return the seconds
	 */
	public double getSeconds() {
		return seconds;
	}

	/**
	 * Sets the degree.
	 *
	 * @param degree the new degree
	 */
	public void setDegree(int degree) {
		this.degree = degree;
	}

	/**
	 * Sets the minutes.
	 *
	 * @param minutes the new minutes
	 */
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	/**
	 * Sets the seconds.
	 *
	 * @param seconds the new seconds
	 */
	public void setSeconds(double seconds) {
		this.seconds = seconds;
	}
}
