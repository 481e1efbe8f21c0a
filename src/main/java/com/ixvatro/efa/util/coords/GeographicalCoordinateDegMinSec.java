package com.ixvatro.efa.util.coords;

/**
 * A geographical coordinate with latitude and longitude in degrees, minutes and seconds.
 */
public class GeographicalCoordinateDegMinSec extends GeographicalCoordinate
{
	
	/** The latitude. */
	private GeographicalCoordinateDegMinSecValue latitude = new GeographicalCoordinateDegMinSecValue(0,0,0.0);
	
	/** The longitude. */
	private GeographicalCoordinateDegMinSecValue longitude = new GeographicalCoordinateDegMinSecValue(0,0,0.0); 

	/**
	 * Instantiates a new geographical coordinate deg min sec.
	 */
	public GeographicalCoordinateDegMinSec()
	{
		super();
	}

	/**
	 * Instantiates a new geographical coordinate deg min sec as a copy of another one.
	 *
	 * @param value the value
	 */
	public GeographicalCoordinateDegMinSec(GeographicalCoordinateDegMinSec value)
	{
		// The value objects are shared, not copied, so changing degree, minutes or seconds on one
		// is seen by the other coordinate.
		super(value);
		this.longitude = value.longitude;
		this.latitude = value.latitude;
	}

	/**
	 * Instantiates a new geographical coordinate deg min sec.
	 *
	 * @param longitude the longitude
	 * @param latitude the latitude
	 * @param height the height
	 */
	public GeographicalCoordinateDegMinSec(
			GeographicalCoordinateDegMinSecValue longitude,	GeographicalCoordinateDegMinSecValue latitude, double height)
	{
		// The passed objects are kept by reference; later changes to them change this coordinate.
		super(height);
		this.longitude = longitude;
		this.latitude = latitude;
	}


	
	/**
	 * Gets the latitude.
	 *
	 * @return the latitude
	 */
	public GeographicalCoordinateDegMinSecValue getLatitude() {
		// Returns the stored object itself, so its setters change this coordinate.
		return latitude;
	}

	/**
	 * Gets the longitude.
	 *
	 * @return the longitude
	 */
	public GeographicalCoordinateDegMinSecValue getLongitude() {
		return longitude;
	}

	/**
	 * Gets the latitude in radians.
	 *
	 * @return the rad latitude
	 */
	@Override
	public double getRadLatitude() {
		// Goes through decimal degrees, e.g. 10 deg 30 min 0 sec gives 10.5, about 0.1833 rad.
		return GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(latitude)*Math.PI/180;
	}

	/**
	 * Gets the longitude in radians.
	 *
	 * @return the rad longitude
	 */
	@Override
	public double getRadLongitude() {
		return GeographicalCoordinateDegMinSecValue.DegMinSec2Decimal(longitude)*Math.PI/180;
	}

	/**
	 * Sets the latitude.
	 *
	 * @param latitude the new latitude
	 */
	public void setLatitude(GeographicalCoordinateDegMinSecValue latitude) {
		this.latitude = latitude;
	}

	/**
	 * Sets the longitude.
	 *
	 * @param longitude the new longitude
	 */
	public void setLongitude(GeographicalCoordinateDegMinSecValue longitude) {
		this.longitude = longitude;
	}

	/**
	 * Sets the latitude from radians.
	 *
	 * @param radLatitude the new rad latitude
	 */
	@Override
	public void setRadLatitude(double radLatitude) {
		// Stores a new value object, so objects returned earlier by getLatitude are no longer
		// linked to this coordinate.
		this.latitude = GeographicalCoordinateDegMinSecValue.Decimal2DegMinSec(radLatitude*180/Math.PI);		
	}

	/**
	 * Sets the longitude from radians.
	 *
	 * @param radLongitude the new rad longitude
	 */
	@Override
	public void setRadLongitude(double radLongitude) {
		this.longitude = GeographicalCoordinateDegMinSecValue.Decimal2DegMinSec(radLongitude*180/Math.PI);
	}
}
