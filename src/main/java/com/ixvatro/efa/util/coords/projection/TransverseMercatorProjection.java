/*
 * Converts geographic latitude/longitude to Transverse Mercator easting/northing on an ellipsoid,
 * and back again. The public constructor derives five meridional-arc series coefficients from the
 * ellipsoid, then projects fixed points to set the easting and northing half-widths that the
 * inverse accepts. The forward path checks latitude and longitude limits, measures longitude from
 * the central meridian, and sums series in powers of that difference. The inverse finds a
 * footpoint latitude by iteration and sums matching series in powers of the easting offset. SPHTMD
 * and SPHSR serve both directions, and the Projection overrides repack coordinates between
 * ProjectionCoordinate and MercatorCoordinate.
 */
package com.ixvatro.efa.util.coords.projection;

import com.ixvatro.efa.util.coords.CoordinateOutOfRangeException;
import com.ixvatro.efa.util.coords.GeographicalCoordinate;
import com.ixvatro.efa.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.efa.util.coords.ellipsoid.Ellipsoid;
import com.ixvatro.efa.util.coords.ellipsoid.EllipsoidParameterHelper;

public class TransverseMercatorProjection extends Projection {

  // 89.99 degrees in radians
  private static double maxRadLatitude = 1.570621793869697;

  /**
   * The forward conversion rejects longitudes more than this many radians (90 degrees) from the
   * central meridian.
   */
  private static double maxDeltaRadLongitude = Math.PI / 2.;

  /**
   * The protected no-argument constructor leaves these defaults and the arc coefficients below in
   * place; the public constructor replaces the ellipsoid and all five coefficients.
   */
  private Ellipsoid ellipsoid = new Ellipsoid(
      EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));
  /**
   * Coefficients of the meridional-arc series in SPHTMD: A multiplies latitude in radians, and B
   * to E multiply the sines of 2, 4, 6 and 8 times latitude.
   */
  private double arcCoefA = 6367449.1458008;
  private double arcCoefB = 16038.508696861;
  private double arcCoefC = 16.832613334334;
  private double arcCoefD = 0.021984404273757;

  private double arcCoefE = 3.1148371319283e-05;
  private double falseEasting = 0.;
  private double falseNorthing = 0.;
  private double radCentralMeridianLongitude = 0.;

  private double radOriginLatitude = 0.;
  private double scaleFactor = 1.;

  /**
   * Half-widths around falseEasting and falseNorthing within which the inverse conversion accepts
   * input; the public constructor replaces these defaults.
   */
  private double deltaEasting = 40000000.;
  private double deltaNorthing = 40000000.;

  protected TransverseMercatorProjection() {
    super();
  }

  public TransverseMercatorProjection(Ellipsoid ellipsoid,
      double radCentralMeridianLongitude, double radOriginLatitude,
      double falseEasting, double falseNorthing, double scaleFactor) {
    super();
    this.ellipsoid = ellipsoid;

    // n here is (a - b) / (a + b) from the equatorial and polar radii; its powers up to the fifth
    // feed the truncated coefficient series below.
    double n = (this.ellipsoid.getEquatorialRadiusA() - this.ellipsoid
        .getPolarRadiusB())
        / (this.ellipsoid.getEquatorialRadiusA() + this.ellipsoid
            .getPolarRadiusB());
    double n2 = n * n;
    double n3 = n2 * n;
    double n4 = n3 * n;
    double n5 = n4 * n;

    this.arcCoefA = this.ellipsoid.getEquatorialRadiusA()
        * (1 - n + 5 * (n2 - n3) / 4. + 81 * (n4 - n5) / 64.);
    this.arcCoefB = 3 * (this.ellipsoid.getEquatorialRadiusA())
        * (n - n2 + 7 * (n3 - n4) / 8. + 55 * n5 / 64.) / 2.;
    this.arcCoefC = this.ellipsoid.getEquatorialRadiusA() * 15
        * (n2 - n3 + 3 * (n4 - n5) / 4.) / 16.;
    this.arcCoefD = this.ellipsoid.getEquatorialRadiusA() * 35
        * (n3 - n4 + 11 * n5 / 16.) / 48.;
    this.arcCoefE = this.ellipsoid.getEquatorialRadiusA() * 315 * (n4 - n5)
        / 512.;

    // These projections run before the central meridian, origin latitude, false offsets and scale
    // factor are assigned, so they use the field defaults (zero meridian, zero origin, zero
    // offsets, scale 1) rather than the constructor arguments.
    MercatorCoordinate topLeft;
    topLeft = this
        .convertGeographical2TransverseMercator(new GeographicalCoordinateDecimal(
            90, 89.99, 0));

    this.deltaNorthing = topLeft.getNorthValue();
    this.deltaEasting = topLeft.getEastValue();

    // The second projection overwrites deltaEasting, while deltaNorthing keeps its value from the
    // first.
    topLeft = this
        .convertGeographical2TransverseMercator(new GeographicalCoordinateDecimal(
            90., 0., 0));

    this.deltaEasting = topLeft.getEastValue();

    this.radCentralMeridianLongitude = radCentralMeridianLongitude;
    // A central meridian above pi is moved down by 2 pi, e.g. 4.0 rad becomes about -2.283 rad,
    // matching how input longitudes are wrapped in the forward conversion; values below -pi are
    // kept as given.
    if (this.radCentralMeridianLongitude > Math.PI) {
      this.radCentralMeridianLongitude -= Math.PI * 2.;
    }

    this.radOriginLatitude = radOriginLatitude;
    this.falseEasting = falseEasting;
    this.falseNorthing = falseNorthing;
    this.scaleFactor = scaleFactor;
  }

  @Override
  public ProjectionCoordinate convertGeographical2Projection(
      GeographicalCoordinateDecimal geo) {
    MercatorCoordinate coord = this
        .convertGeographical2TransverseMercator(geo);
    if (coord == null)
      return null;

    return new ProjectionCoordinate(coord.getEastValue(),
        coord.getNorthValue(), coord.getHeight());
  }

  /**
   * Requires a latitude within plus or minus maxRadLatitude and a longitude within 90 degrees of
   * the central meridian after wrapping; otherwise it throws CoordinateOutOfRangeException with
   * the value and its bounds. Height is copied through unchanged.
   */
  public MercatorCoordinate convertGeographical2TransverseMercator(
      GeographicalCoordinate geo) throws CoordinateOutOfRangeException {

    MercatorCoordinate result = new MercatorCoordinate();

    double radLambda;
    double radPhi;
    radLambda = geo.getRadLongitude();
    radPhi = geo.getRadLatitude();

    if ((radPhi < -maxRadLatitude) || (radPhi > maxRadLatitude)) {

      throw new CoordinateOutOfRangeException(Double.toString(radPhi),
          Double.toString(-maxRadLatitude), Double.toString(maxRadLatitude));

    }

    // Longitudes above pi are wrapped into the negative range, so they compare against a central
    // meridian normalised the same way.
    if (radLambda > Math.PI)
      radLambda -= (Math.PI * 2.);

    // When the plain comparison fails, both angles are tried again after shifting negatives into
    // 0..2 pi, which admits points across the 180 degree line. Example: central meridian 170
    // degrees (2.967 rad) and longitude -170 degrees (-2.967 rad) fail the first test, but shifted
    // to 3.316 rad the longitude lies within 1.396..4.538 rad and passes.
    if ((radLambda < (radCentralMeridianLongitude - maxDeltaRadLongitude))
        || (radLambda > (radCentralMeridianLongitude + maxDeltaRadLongitude))) {

      double shiftedRadLambda;
      double shiftedRadCentralMeridianLongitude;

      if (radLambda < 0.)
        shiftedRadLambda = radLambda + Math.PI * 2.;
      else
        shiftedRadLambda = radLambda;

      if (radCentralMeridianLongitude < 0.)
        shiftedRadCentralMeridianLongitude = radCentralMeridianLongitude
            + Math.PI * 2.;
      else
        shiftedRadCentralMeridianLongitude = radCentralMeridianLongitude;

      if ((shiftedRadLambda < (shiftedRadCentralMeridianLongitude - maxDeltaRadLongitude))
          || (shiftedRadLambda > shiftedRadCentralMeridianLongitude
              + maxDeltaRadLongitude))
        throw new CoordinateOutOfRangeException(
            Double.toString(shiftedRadLambda), Double
                .toString(shiftedRadCentralMeridianLongitude
                    - maxDeltaRadLongitude), Double
                .toString(shiftedRadCentralMeridianLongitude
                    + maxDeltaRadLongitude));

    }
    // The difference is wrapped into -pi..pi. In the example above, -2.967 - 2.967 = -5.934 rad
    // becomes 0.349 rad, which is 20 degrees east of the meridian.
    double radDeltaLambda = radLambda - radCentralMeridianLongitude;
    double absDeltaLambda = Math.abs(radDeltaLambda);

    if (radDeltaLambda > Math.PI) {
      radDeltaLambda -= (Math.PI * 2.);
    }

    if (radDeltaLambda < -Math.PI) {
      radDeltaLambda += (Math.PI * 2.);
    }

    // Differences below 2e-10 rad are snapped to zero, so points on the central meridian get
    // exactly falseEasting.
    if (Math.abs(radDeltaLambda) < 0.0000000002) {
      radDeltaLambda = 0.;
    }

    double tanPhi;

    double cosPhi;
    double cos2Phi;
    double cos3Phi;
    double cos5Phi;
    double cos7Phi;

    double tan2Phi;
    double tan4Phi;
    double tan6Phi;

    double n;
    double n2;
    double n3;
    double n4;

    // t holds the sine of latitude, not its tangent; the northing terms multiply it by v, the
    // prime vertical radius, and by powers of cos.
    double t = Math.sin(radPhi);

    cosPhi = Math.cos(radPhi);
    cos2Phi = cosPhi * cosPhi;
    cos3Phi = cos2Phi * cosPhi;
    cos5Phi = cos3Phi * cos2Phi;
    cos7Phi = cos5Phi * cos2Phi;

    tanPhi = Math.tan(radPhi);
    tan2Phi = tanPhi * tanPhi;
    tan4Phi = tan2Phi * tanPhi * tanPhi;
    tan6Phi = tan4Phi * tanPhi * tanPhi;

    // n here is the second eccentricity squared times cos squared of latitude; its powers appear
    // in the higher-order bracketed terms of both series.
    n = this.ellipsoid.getSecondEccentricityESquare() * cos2Phi;
    n2 = n * n;
    n3 = n2 * n;
    n4 = n3 * n;

    double v = this.ellipsoid.getPrimeVerticalRadiusN(radPhi);

    // Northing starts from the meridional arc between the origin latitude and the point, scaled,
    // plus falseNorthing; at the origin latitude on the central meridian ma - mb is zero, giving
    // exactly falseNorthing.
    double ma = this.SPHTMD(this.arcCoefA, this.arcCoefB, this.arcCoefC,
        this.arcCoefD, this.arcCoefE, radPhi);
    double mb = this.SPHTMD(this.arcCoefA, this.arcCoefB, this.arcCoefC,
        this.arcCoefD, this.arcCoefE, this.radOriginLatitude);

    double tv = t * v;

    // Northing adds even powers 2 to 8 of the longitude difference, while easting below uses odd
    // powers 1 to 7. Reversing the sign of the difference therefore mirrors easting about
    // falseEasting and leaves northing unchanged.
    result.setNorthValue(((ma - mb) * this.scaleFactor + this.falseNorthing)
        + (Math.pow(radDeltaLambda, 2) * (tv * cosPhi * this.scaleFactor / 2.))
        + (Math.pow(radDeltaLambda, 4) * (tv * cos3Phi * this.scaleFactor * (5
            - tan2Phi + 9 * n + 4 * n2) / 24.))
        + (Math.pow(radDeltaLambda, 6) * (tv
            * cos5Phi
            * this.scaleFactor
            * (61 - 58 * tan2Phi + tan4Phi + 270 * n - 330 * tan2Phi * n + 445
                * n2 + 324 * n3 - 680 * tan2Phi * n2 + 88 * n4 - 600 * tan2Phi
                * n3 - 192 * tan2Phi * n4) / 720.)) + (Math.pow(radDeltaLambda,
        8)
        * (tv * cos7Phi * this.scaleFactor
            * (1385 - 3111 * tan2Phi + 543 * tan4Phi - tan6Phi) / 40320.)));

    result
        .setEastValue(this.falseEasting + (radDeltaLambda * (cosPhi * v
            * this.scaleFactor))
            + (Math.pow(radDeltaLambda, 3) * (cos3Phi * v * this.scaleFactor
                * (1 - tan2Phi + n) / 6.))
            + (Math.pow(radDeltaLambda, 5) * (cos5Phi
                * v
                * this.scaleFactor
                * (5 - 18 * tan2Phi + tan4Phi + 14 * n - 58 * tan2Phi * n + 13
                    * n2 + 4 * n3 - 64 * tan2Phi * n2 - 24 * tan2Phi * n3) / 120.))
            + (Math.pow(
                radDeltaLambda,
                7)
                * ((v * cos7Phi * this.scaleFactor * (61 - 479 * tan2Phi + 179 * tan4Phi - tan6Phi) / 5040.))));

    result.setHeight(geo.getHeight());

    return result;
  }

  @Override
  public GeographicalCoordinateDecimal convertProjection2Geographical(
      ProjectionCoordinate coord) {
    // Builds a MercatorCoordinate from the Y value, X value and height, in that argument order,
    // and converts it; this may throw CoordinateOutOfRangeException.
    return this
        .convertTransverseMercator2Geographical(new MercatorCoordinate(coord
            .getYValue(), coord.getXValue(), coord.getHeight()));
  }

  public GeographicalCoordinateDecimal convertTransverseMercator2Geographical(
      MercatorCoordinate coord) throws CoordinateOutOfRangeException {

    // Input outside falseEasting plus or minus deltaEasting, or outside falseNorthing plus or
    // minus deltaNorthing, throws CoordinateOutOfRangeException before any arithmetic.
    GeographicalCoordinateDecimal result = new GeographicalCoordinateDecimal();

    if ((coord.getEastValue() < (this.falseEasting - this.deltaEasting))
        || (coord.getEastValue() > (this.falseEasting + this.deltaEasting))) {

      throw new CoordinateOutOfRangeException(Double.toString(coord
          .getEastValue()), Double.toString((this.falseEasting
          - this.deltaEasting)), Double.toString((this.falseEasting
          + this.deltaEasting)));

    }

    if ((coord.getNorthValue() < (this.falseNorthing - this.deltaNorthing))
        || (coord.getNorthValue() > (this.falseNorthing + this.deltaNorthing))) {

      throw new CoordinateOutOfRangeException(Double.toString(coord
          .getNorthValue()), Double.toString((this.falseNorthing
          - this.deltaNorthing)), Double.toString((this.falseNorthing
          + this.deltaNorthing)));

    }

    // The target arc length is the arc at the origin latitude plus the unscaled northing offset,
    // so scaleFactor must be non-zero.
    double meridionalArc = this.SPHTMD(this.arcCoefA, this.arcCoefB, this.arcCoefC,
        this.arcCoefD, this.arcCoefE, this.radOriginLatitude);
    double sp;
    double ra;
    double rop;

    meridionalArc += ((coord.getNorthValue() - this.falseNorthing) / this.scaleFactor);

    // The initial guess divides that arc by SPHSR at latitude 0, i.e. a(1 - e squared). Each of
    // the five passes below adds the arc still missing divided by SPHSR at the current estimate: a
    // fixed number of Newton-style steps with no convergence test.
    sp = meridionalArc / this.SPHSR(this.ellipsoid.getEquatorialRadiusA(),
        this.ellipsoid.getFirstEccentricityESquare(), 0);

    // iterate the footpoint latitude
    int i;
    for (i = 0; i < 5; i++) {
      sp += ((meridionalArc - this.SPHTMD(this.arcCoefA, this.arcCoefB,
          this.arcCoefC, this.arcCoefD, this.arcCoefE, sp)) / this
          .SPHSR(this.ellipsoid.getEquatorialRadiusA(), this.ellipsoid
              .getFirstEccentricityESquare(), sp));
    }
    // ra and rop are the radii at the footpoint latitude sp; every inverse coefficient below
    // divides by them.
    ra = this.SPHSR(this.ellipsoid.getEquatorialRadiusA(), this.ellipsoid
        .getFirstEccentricityESquare(), sp);
    rop = this.ellipsoid.getPrimeVerticalRadiusN(sp);

    double tanPhip;
    double cosPhip;
    double tan2Phip;
    double tan4Phip;
    double n2;
    double n4;
    double n6;
    double n8;

    double vii;
    double vi;
    double vii2;
    double vii3;
    double vii4;
    double vii5;
    double vii6;
    double vii7;

    cosPhip = Math.cos(sp);
    tanPhip = Math.tan(sp);
    tan2Phip = tanPhip * tanPhip;
    tan4Phip = tan2Phip * tan2Phip;
    // Unlike the forward method, n2 here is the second eccentricity squared times cos squared, and
    // n4, n6 and n8 are its square, cube and fourth power.
    n2 = this.ellipsoid.getSecondEccentricityESquare()
        * Math.pow(cosPhip, 2.);
    n4 = n2 * n2;
    n6 = n4 * n2;
    n8 = n6 * n2;

    double deltaE = coord.getEastValue() - this.falseEasting;
    double absDeltaE = Math.abs(deltaE);

    // Easting offsets under 0.0001 m are treated as zero, so such points return the central
    // meridian longitude and the footpoint latitude itself.
    if (absDeltaE < 0.0001) {
      deltaE = 0.;
    }

    vii = tanPhip
        / (2 * ra * rop * Math.pow(this.scaleFactor, 2));
    vi = tanPhip
        * ((5 + 3 * tan2Phip + n2 - 4 * Math.pow(n2, 2) - 9 * tan2Phip * n2))
        / (24. * ra * Math.pow(rop, 3)
            * Math.pow(this.scaleFactor, 4));
    vii2 = tanPhip
        * (61 + 90 * tan2Phip + 46 * n2 + 45 * tan4Phip - 252 * tan2Phip * n2
            - 3 * n4 + 100 * n6 - 66 * tan2Phip * n4 - 90 * tan4Phip * n2 + 88
            * n8 + 225 * tan4Phip * n4 + 84 * tan2Phip * n6 - 192 * tan2Phip
            * n8) / (720. * ra * Math.pow(rop, 5)
        * Math.pow(this.scaleFactor, 6));

    vii3 = tanPhip
        * (1385 + 3633 * tan2Phip + 4095 * tan4Phip + 1575 * Math.pow(tanPhip,
            6)) / (40320. * ra * Math.pow(rop, 7)
            * Math.pow(this.scaleFactor, 8));

    // Latitude subtracts alternating even powers of deltaE from sp, while longitude below uses odd
    // powers. Latitude is therefore symmetric in deltaE and the longitude offset is antisymmetric.
    double phiPrime = sp - (Math.pow(deltaE, 2) * vii)
        + (Math.pow(deltaE, 4) * vi) - (Math.pow(deltaE, 6) * vii2)
        + (Math.pow(deltaE, 8) * vii3);

    vii4 = 1.
        / (rop * cosPhip * this.scaleFactor);
    vii5 = (1 + 2 * tan2Phip + n2)
        / (6 * Math.pow(rop, 3) * cosPhip * Math.pow(
            this.scaleFactor, 3));
    vii6 = (5 + 6 * n2 + 28 * tan2Phip - 3 * n4 + 8 * tan2Phip * n2 + 24
            * tan4Phip - 4 * n6 + 4 * tan2Phip * n4 + 24 * tan2Phip * n6)
        / (120. * Math.pow(rop, 5) * cosPhip * Math.pow(
            this.scaleFactor, 5));
    vii7 = (61 + 662 * tan2Phip + 1320 * tan4Phip + 720 * Math.pow(tanPhip, 6))
        / (5040. * Math.pow(rop, 7) * cosPhip * Math.pow(
            this.scaleFactor, 7));
    double deltaLambda = (deltaE * vii4) - (Math.pow(deltaE, 3) * vii5)
        + (Math.pow(deltaE, 5) * vii6) - (Math.pow(deltaE, 7) * vii7);

    double lambda = this.radCentralMeridianLongitude + deltaLambda;

    // A latitude past a pole is folded back and the longitude moved by pi; e.g. phiPrime 1.6 rad
    // becomes pi - 1.6, about 1.542 rad. The loops repeat until the latitude is within range.
    while (phiPrime > (Math.PI / 2.)) {
      phiPrime = Math.PI - phiPrime;
      lambda += Math.PI;
      if (lambda > Math.PI) {
        lambda -= (Math.PI * 2);
      }
    }
    while (phiPrime < -(Math.PI / 2.)) {
      phiPrime = -(phiPrime + Math.PI);
      lambda += Math.PI;
      if (lambda > Math.PI) {
        lambda -= (Math.PI * 2);
      }
    }

    // A final wrap into -pi..pi comes before the radians are converted to degrees.
    if (lambda > Math.PI) {
      lambda -= (Math.PI * 2);
    }

    if (lambda < (-Math.PI)) {
      lambda += (Math.PI * 2);
    }

    result.setLongitude(lambda * 180. / Math.PI);
    result.setLatitude(phiPrime * 180. / Math.PI);
    result.setHeight(coord.getHeight());
    return result;
  }

  /**
   * Returns sqrt(1 - denom times sin squared phi); SPHSR passes the first eccentricity squared and
   * cubes the result.
   */
  private double DENOM(double denom, double phi) {
    return Math.sqrt(1. - (denom * Math.pow(Math.sin(phi), 2.)));
  }

  public Ellipsoid getEllipsoid() {
    return this.ellipsoid;
  }

  public double getFalseEasting() {
    return this.falseEasting;
  }

  public double getFalseNorthing() {
    return this.falseNorthing;
  }

  public double getRadCentralMeridianLongitude() {
    return this.radCentralMeridianLongitude;
  }

  public double getRadOriginLatitude() {
    return this.radOriginLatitude;
  }

  public double getScaleFactor() {
    return this.scaleFactor;
  }

  public void setEllipsoid(Ellipsoid ellipsoid) {
    this.ellipsoid = ellipsoid;
  }

  public void setFalseEasting(double falseEasting) {
    this.falseEasting = falseEasting;
  }

  public void setFalseNorthing(double falseNorthing) {
    this.falseNorthing = falseNorthing;
  }

  public void setRadCentralMeridianLongitude(
      double radCentralMeridianLongitude) {
    this.radCentralMeridianLongitude = radCentralMeridianLongitude;
  }

  public void setRadOriginLatitude(double radOriginLatitude) {
    this.radOriginLatitude = radOriginLatitude;
  }

  public void setScaleFactor(double scaleFactor) {
    this.scaleFactor = scaleFactor;
  }

  /**
   * Computes a(1 - es) / (1 - es sin squared phi)^(3/2), the meridional radius of curvature; at
   * phi = 0 this is a(1 - es).
   */
  private double SPHSR(double a, double es, double phi)
  /*
   * RETURNS: The spherical radius in meters
   * 
   * where ; a is the equatorial radius in meters es is the eccentricity squared
   * phi is the geodetic latitude
   */

  {
    double result;

    result = a * (1. - es) / Math.pow(DENOM(es, phi), 3.);

    return result;
  }

  /**
   * Sums ap phi - bp sin 2phi + cp sin 4phi - dp sin 6phi + ep sin 8phi; at phi = 0 every term
   * vanishes and the arc is 0.
   */
  private double SPHTMD(double ap, double bp, double cp, double dp, double ep,
      double phi)
  /*
   * ASSUMES: ap, bp, cp, dp, ep are the first through fifth terms respectively
   * arc distance calculation coefficients phi is the geodetic latitude RETURNS:
   * The true meridional distance in meters
   */
  {
    double result;

    double mphi0, mphi1, mphi2, mphi3, mphi4;

    mphi0 = ap * phi;
    mphi1 = bp * Math.sin(2. * phi);
    mphi2 = cp * Math.sin(4. * phi);
    mphi3 = dp * Math.sin(6. * phi);
    mphi4 = ep * Math.sin(8. * phi);

    result = mphi0 - mphi1 + mphi2 - mphi3 + mphi4;

    return result;

  }

}
