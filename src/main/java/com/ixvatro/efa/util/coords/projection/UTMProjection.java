/*
 * Converts between geographic coordinates and UTM easting and northing by reusing the transverse
 * Mercator code of the base class. Before each conversion in either direction, the central
 * meridian and false northing of this instance are set from the zone and hemisphere. The base
 * conversion must therefore run after those setters within the same call, and the instance keeps
 * that state between calls. The forward path picks the natural zone from longitude, applies the
 * 56–63° and 72°+ exceptions, and may replace the zone with the configured one. The inverse path
 * reads zone and hemisphere from the UTM coordinate, taking them from the fields when called
 * through the generic projection method. Both paths reject inputs outside fixed latitude, easting
 * and northing bounds.
 */
package com.ixvatro.efa.util.coords.projection;

import com.ixvatro.efa.util.coords.CoordinateOutOfRangeException;
import com.ixvatro.efa.util.coords.GeographicalCoordinate;
import com.ixvatro.efa.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.efa.util.coords.ellipsoid.Ellipsoid;

public class UTMProjection extends TransverseMercatorProjection {
  /**
   * Easting bounds are checked on both paths and allow 1,000,000 m either side of the 500,000 m
   * central value.
   */
  private static double minEeasting = -500000;
  private static double maxEasting = 1500000;
  /**
   * Northing bounds; southern points get a false northing of 10,000,000, so both hemispheres map
   * into this range.
   */
  private static double minNorthing = 0;
  private static double maxNorthing = 10000000;
  private static double minLatitude = -80.5; // -80 deg
                                             // -30'
  private static double maxLatitude = 84.5; // 84 deg +
                                            // 30'
  private static double minRadLatitude = -80.5 * Math.PI / 180.0;
  /**
   * Radian form of the latitude limits, checked before the forward conversion and after the
   * inverse one.
   */
  private static double maxRadLatitude = 84.5 * Math.PI / 180.0;
  /**
   * Read only by convertProjection2Geographical; the first two constructors leave it at
   * UNKNOWN_HEMISPHERE, and that value ends in an "undefined hemisphere" exception there.
   */
  private UTMHemisphereType hemisphere;
  /**
   * 0 means the forward path keeps the computed zone and the inverse path decodes the zone from
   * the millions of the easting; a positive value is an override.
   */
  private short utmZone;

  /**
   * Creates a new UTMProjection.
   */
  public UTMProjection() {
    super();

    hemisphere = UTMHemisphereType.UNKNOWN_HEMISPHERE;
    utmZone = 0;
  }

  /**
   * Creates a new UTMProjection with the given parameters.
   * @param ellipsoid the ellipsoid of the mercator projection
   */
  public UTMProjection(Ellipsoid ellipsoid) {
    // 500000 and 0.9996 are the standard UTM false easting and central scale factor; central
    // meridian and false northing are replaced on every conversion anyway.
    super(ellipsoid, 0., 0., 500000., 0., 0.9996);

    hemisphere = UTMHemisphereType.UNKNOWN_HEMISPHERE;
    utmZone = 0;
  }

  /**
   * With a fixed zone, the forward path accepts only points whose natural zone is next to utmZone,
   * and the inverse path needs no zone prefix in the easting.
   */
  public UTMProjection(Ellipsoid ellipsoid, short utmZone, UTMHemisphereType hemisphereType) {
    super(ellipsoid, 0., 0., 500000., 0., 0.9996);

    hemisphere = UTMHemisphereType.UNKNOWN_HEMISPHERE;

    this.utmZone = utmZone;
    hemisphere = hemisphereType;

  }

  @Override
  public ProjectionCoordinate convertGeographical2Projection(GeographicalCoordinateDecimal geographicalCoordinate) {
    // Keeps easting, northing and height and drops the zone and hemisphere.
    UTMCoordinate utmCoordinate = this.convertGeographical2UTM(geographicalCoordinate);
    if (null == utmCoordinate) {
      return null;
    } else {
      return new ProjectionCoordinate(utmCoordinate.getEastValue(), utmCoordinate.getNorthValue(),
          utmCoordinate.getHeight());
    }
  }

  /**
   * Converts a geographic coordinate to a UTM coordinate.
   * @param geographicalCoordinate the geographic coordinate to be converted.
   * @return the UTM coordinate.
   * @exception java.lang.IllegalArgumentException if the configured UTM zone
   *              is not next to the computed zone.
   * @exception CoordinateOutOfRangeException if input data is out of range for
   *              projection.
   */
  public UTMCoordinate convertGeographical2UTM(GeographicalCoordinate geographicalCoordinate)
      throws IllegalArgumentException {
    UTMCoordinate utmCoordinate = new UTMCoordinate(); // converted UTM
                                                       // coordinate
    long twodigits_lon; /* 2 digit longitude value of geographic coordinate */
    long twodigits_lat; /* 2 digit latitude value of geographic coordinate */

    if (geographicalCoordinate.getRadLatitude() < minRadLatitude
        || geographicalCoordinate.getRadLatitude() > maxRadLatitude) {
      throw new CoordinateOutOfRangeException(Double.toString(geographicalCoordinate.getRadLatitude()),
          Double.toString(minRadLatitude), Double.toString(maxRadLatitude));
    }
    double radLongitude = geographicalCoordinate.getRadLongitude();
    // Longitudes from -π to 2π are accepted; negative ones are shifted by 2π so the zone step sees
    // [0, 2π), e.g. -177° becomes 183°.
    if (radLongitude < -Math.PI || radLongitude > 2. * Math.PI) {
      throw new CoordinateOutOfRangeException(Double.toString(geographicalCoordinate.getRadLongitude()),
          Double.toString(-Math.PI), Double.toString(2. * Math.PI));
    } else if (radLongitude < 0.) {
      radLongitude += 2. * Math.PI;
    }

    // Compute latitude / longitude value in whole degrees
    twodigits_lat = (long) (geographicalCoordinate.getRadLatitude() * 180. / Math.PI);
    // The long cast truncates toward zero, so -0.5° gives 0 and passes the "longitudes 0..2" test;
    // the unshifted longitude is used here.
    twodigits_lon = (long) (geographicalCoordinate.getRadLongitude() * 180. / Math.PI);

    // Compute natural zone from longitude
    short utmZone;
    // Below 180° the zone is floor(deg/6)+31, e.g. 9° gives 1+31 = 32; from 180° on it is
    // floor(deg/6)-29, e.g. 183° gives 30-29 = 1. The 1e-10 shift puts an exact boundary into the
    // lower zone, so 6° lands in zone 31.
    if (radLongitude < Math.PI) {
      utmZone = (short) (Math.floor((radLongitude - 1e-10) * 180. / Math.PI / 6) + 31);
    } else {
      utmZone = (short) (Math.floor((radLongitude - 1e-10) * 180. / Math.PI / 6) - 29);
    }

    // wrap around to the first zone
    if (utmZone > 60) {
      utmZone = 1;
    } else if (utmZone < 1) {
      utmZone = 60;
    }

    // Check for special cases

    // latitudes 56..63, longitudes 0..2
    if (twodigits_lat > 55 && twodigits_lat < 64 && twodigits_lon > -1 && twodigits_lon < 3) {
      utmZone = (short) 31;
    }

    // latitudes 56..63, longitudes 3..11
    if (twodigits_lat > 55 && twodigits_lat < 64 && twodigits_lon > 2 && twodigits_lon < 12) {
      utmZone = (short) 32;
    }

    // latitudes from 72 north, longitudes 0..41: zones 31, 33, 35 and 37 only

    if (twodigits_lat > 71 && twodigits_lon > -1 && twodigits_lon < 9) {
      utmZone = (short) 31;
    }

    if (twodigits_lat > 71 && twodigits_lon > 8 && twodigits_lon < 21) {
      utmZone = (short) 33;
    }

    if (twodigits_lat > 71 && twodigits_lon > 20 && twodigits_lon < 33) {
      utmZone = (short) 35;
    }

    if (twodigits_lat > 71 && twodigits_lon > 32 && twodigits_lon < 42) {
      utmZone = (short) 37;
    }

    short override_zone;

    // if UTM zone is overridden , make sure it's within -/+ 1 of natural zone.
    if (this.utmZone > 0) {
      override_zone = this.utmZone;
      if ((utmZone != 1) || (override_zone != 60)) {
        if ((utmZone != 60) || (override_zone != 1)) {
          if (!(((utmZone - 1) <= override_zone) && (override_zone <= (utmZone + 1)))) {
            throw new IllegalArgumentException("UTM zone override failed.");
          }
        }
      }
      // within -/+ 1 (or across the 60/1 border) ok, set it
      utmZone = override_zone;
    }

    if (utmZone >= 31) {
      // The central meridian is zone*6-183 degrees, e.g. zone 32 gives 9° and zone 1 gives -177°.
      this.setRadCentralMeridianLongitude(((utmZone * 6) - 183) * Math.PI / 180.0);
    } else {
      this.setRadCentralMeridianLongitude(((utmZone * 6) - 183) * Math.PI / 180.0);
    }

    utmCoordinate.setUtmZone(utmZone);

    // set False Northing
    if (geographicalCoordinate.getRadLatitude() < 0) {
      this.setFalseNorthing(10000000.);
      utmCoordinate.setHemisphere(UTMHemisphereType.SOUTH_HEMISPHERE);
    } else {
      this.setFalseNorthing(0.);
      utmCoordinate.setHemisphere(UTMHemisphereType.NORTH_HEMISPHERE);
    }

    // Uses the meridian and false northing just set on this instance.
    MercatorCoordinate mercatorCoordinate = this.convertGeographical2TransverseMercator(geographicalCoordinate);

    // Even with valid latitude and zone, the projected result is rechecked against the easting and
    // northing bounds.
    if (mercatorCoordinate.getEastValue() < minEeasting || mercatorCoordinate.getEastValue() > maxEasting) {
      throw new CoordinateOutOfRangeException(Double.toString(mercatorCoordinate.getEastValue()),
          Double.toString(minEeasting), Double.toString(maxEasting));
    }

    if (mercatorCoordinate.getNorthValue() < minNorthing || mercatorCoordinate.getNorthValue() > maxNorthing) {
      throw new CoordinateOutOfRangeException(Double.toString(mercatorCoordinate.getNorthValue()),
          Double.toString(minNorthing), Double.toString(maxNorthing));
    }

    utmCoordinate.setNorthValue(mercatorCoordinate.getNorthValue());
    utmCoordinate.setEastValue(mercatorCoordinate.getEastValue());
    utmCoordinate.setHeight(mercatorCoordinate.getHeight());

    return utmCoordinate;
  }

  @Override
  public GeographicalCoordinateDecimal convertProjection2Geographical(ProjectionCoordinate projectionCoordinate) {
    short utmZone = this.utmZone;
    double easting = projectionCoordinate.getXValue();
    if (this.utmZone == 0) {
      // Without a configured zone, X is read as zone*1,000,000 + easting, e.g. 32512345 gives zone
      // 32 and easting 512345; the hemisphere always comes from the field.
      utmZone = (short) (projectionCoordinate.getXValue() / 1000000.0);
      easting -= utmZone * 1000000.0;
    }
    return convertUTM2Geographical(new UTMCoordinate(this.hemisphere, projectionCoordinate.getYValue(), utmZone,
        easting, projectionCoordinate.getHeight()));
  }

  /**
   * Converts UTM coordinates to geographic coordinates.
   * @param utmCoordinates the UTM coordinate to be converted.
   * @return the geographic coordinate.
   * @exception java.lang.IllegalArgumentException if input data is out of range
   *              for projection.
   * @exception CoordinateOutOfRangeException if input data is out of range for
   *              projection.
   */
  public GeographicalCoordinateDecimal convertUTM2Geographical(UTMCoordinate utmCoordinates)
      throws IllegalArgumentException {
    GeographicalCoordinateDecimal geographicalCoordinate; // converted
                                                          // geographical
                                                          // coordinate

    if (utmCoordinates.getUtmZone() < 1 || utmCoordinates.getUtmZone() > 60) {
      throw new IllegalArgumentException("utmZone out of range [1-60]");
    }

    if ((utmCoordinates.getHemisphere() != UTMHemisphereType.SOUTH_HEMISPHERE)
        && (utmCoordinates.getHemisphere() != UTMHemisphereType.NORTH_HEMISPHERE)) {
      throw new IllegalArgumentException("undefined hemisphere");
    }

    if (utmCoordinates.getEastValue() < minEeasting || utmCoordinates.getEastValue() > maxEasting) {
      throw new CoordinateOutOfRangeException(Double.toString(utmCoordinates.getEastValue()),
          Double.toString(minEeasting), Double.toString(maxEasting));
    }

    if (utmCoordinates.getNorthValue() < minNorthing || utmCoordinates.getNorthValue() > maxNorthing) {
      throw new CoordinateOutOfRangeException(Double.toString(utmCoordinates.getNorthValue()),
          Double.toString(minNorthing), Double.toString(maxNorthing));
    }

    if (utmCoordinates.getUtmZone() >= 31) {
      this.setRadCentralMeridianLongitude(((utmCoordinates.getUtmZone() * 6) - 183) * Math.PI / 180.0);
    } else {
      this.setRadCentralMeridianLongitude(((utmCoordinates.getUtmZone() * 6) - 183) * Math.PI / 180.0);
    }

    // Resetting to 0 first stops a southern value left by an earlier call from carrying into a
    // northern conversion.
    this.setFalseNorthing(0.);
    if (utmCoordinates.getHemisphere() == UTMHemisphereType.SOUTH_HEMISPHERE) {
      this.setFalseNorthing(10000000.);
    }

    geographicalCoordinate = this.convertTransverseMercator2Geographical(new MercatorCoordinate(utmCoordinates
        .getNorthValue(), utmCoordinates.getEastValue(), utmCoordinates.getHeight()));

    // The output latitude is checked because a valid easting and northing can still lie beyond
    // 84.5° N or 80.5° S.
    if ((geographicalCoordinate.getRadLatitude() < minRadLatitude)
        || (geographicalCoordinate.getRadLatitude() > maxRadLatitude)) {
      throw new CoordinateOutOfRangeException(Double.toString(geographicalCoordinate.getRadLatitude()),
          Double.toString(minRadLatitude), Double.toString(maxRadLatitude));
    }

    return geographicalCoordinate;
  }

}
