package com.ixvatro.efa.util.coords;

/**
 * A geographical coordinate with latitude and longitude in decimal degrees.
 */
public class GeographicalCoordinateDecimal extends GeographicalCoordinate
{
	
	/**
	 * Converts a degree/minute/second coordinate to a decimal coordinate.
	 *
	 * @param value the value
	 * @return the geographical coordinate decimal
	 */
	public static GeographicalCoordinateDecimal degMinSec2Decimal(GeographicalCoordinateDegMinSec value)
	{
		// The constructor takes longitude before latitude, so the converted values are passed in
		// that order, with height kept.
		return new GeographicalCoordinateDecimal(GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(value.getLongitude()),
				GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(value.getLatitude()),value.getHeight());
	}

	
	/** The latitude. */
	private double latitude=0;
	
	/** The longitude. */
	private double longitude=0; 
	
	/**
	 * Instantiates a new geographical coordinate decimal.
	 */
	public GeographicalCoordinateDecimal()
	{
		super();
	}
	
	/**
	 * Instantiates a new geographical coordinate decimal as a copy of another one.
	 *
	 * @param value the value
	 */
	public GeographicalCoordinateDecimal(GeographicalCoordinateDecimal value)
	{
		// Height is copied by the superclass constructor; the two plain doubles are copied here.
		super(value);
		this.longitude = value.longitude;
		this.latitude = value.latitude;
	}

	/**
	 * Instantiates a new geographical coordinate decimal.
	 *
	 * @param dLongitude the longitude
	 * @param dLatitude the latitude
	 */
	public GeographicalCoordinateDecimal(double dLongitude,double dLatitude)
	{
		// Height stays at the superclass default.
		super();
		longitude = dLongitude;
		latitude = dLatitude;
	}
	
	/**
	 * Instantiates a new geographical coordinate decimal.
	 *
	 * @param longitude the longitude
	 * @param latitude the latitude
	 * @param height the height
	 */
	public GeographicalCoordinateDecimal(double longitude,double latitude, double height)
	{
		super(height);
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * Gets the latitude.
	 *
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Gets the longitude.
	 *
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * Gets the latitude in radians.
	 *
	 * @return the rad latitude
	 */
	@Override
	public double getRadLatitude() {
		// Degrees to radians, e.g. 90 gives pi/2; no range check is made on the stored value.
		return latitude*Math.PI/180;
	}

	/**
	 * Gets the longitude in radians.
	 *
	 * @return the rad longitude
	 */
	@Override
	public double getRadLongitude() {
		return longitude*Math.PI/180;
	}

	/**
	 * Sets the latitude.
	 *
	 * @param latitude the new latitude
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Sets the longitude.
	 *
	 * @param longitude the new longitude
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Sets the latitude from radians.
	 *
	 * @param radLatitude the new rad latitude
	 */
	@Override
	public void setRadLatitude(double radLatitude) {
		// Radians to degrees, e.g. pi gives 180; the value is stored in degrees, so getRadLatitude
		// returns it again up to rounding.
		this.latitude = radLatitude*180/Math.PI;

	}

	/**
	 * Sets the longitude from radians.
	 *
	 * @param radLongitude the new rad longitude
	 */
	@Override
	public void setRadLongitude(double radLongitude) {
		this.longitude = radLongitude*180/Math.PI;
	}
}
