/*
 * Holds one UTM position as hemisphere, zone number, easting, northing and height, with getters,
 * setters and a copy constructor; it does no conversion or validation of its own.
 */
package com.ixvatro.efa.util.coords.projection;

public class UTMCoordinate {

  /**
   * Package-private, unlike the other fields, so classes in this package can read and write it
   * directly.
   */
  UTMHemisphereType hemisphere;

  /**
   * Northing or Y coordinate
   */
  private double northValue;

  /**
   * Stored as a short, and the setter applies no range check.
   */
  private short utmZone;

  /**
   * Easting or X coordinate
   */
  private double eastValue;

  private double height;

  /**
   * Leaves hemisphere null and the zone and all doubles at zero.
   */
  public UTMCoordinate() {
    super();
  }

  /**
   * Copies all five fields; a null argument throws NullPointerException.
   */
  public UTMCoordinate(UTMCoordinate cu) {
    this.hemisphere = cu.hemisphere;
    this.northValue = cu.northValue;
    this.utmZone = cu.utmZone;
    this.eastValue = cu.eastValue;
    this.height = cu.height;
  }

  /**
   * @param northValue
   *          Y-Coordinate
   * @param eastValue
   *          X-Coordinate
   */
  public UTMCoordinate(UTMHemisphereType hemisphere, double northValue,
      short utmZone, double eastValue, double height) {
    super();
    this.hemisphere = hemisphere;
    this.northValue = northValue;
    this.utmZone = utmZone;
    this.eastValue = eastValue;
    this.height = height;

  }

  public double getEastValue() {
    return eastValue;
  }

  public double getHeight() {
    return height;
  }

  public UTMHemisphereType getHemisphere() {
    return hemisphere;
  }

  public double getNorthValue() {
    return northValue;
  }

  public short getUtmZone() {
    return utmZone;
  }

  public void setEastValue(double easting) {
    this.eastValue = easting;
  }

  public void setHeight(double height) {
    this.height = height;
  }

  public void setHemisphere(UTMHemisphereType hemisphereType) {
    this.hemisphere = hemisphereType;
  }

  public void setNorthValue(double northing) {
    this.northValue = northing;
  }

  public void setUtmZone(short utmZone) {
    this.utmZone = utmZone;
  }

}
