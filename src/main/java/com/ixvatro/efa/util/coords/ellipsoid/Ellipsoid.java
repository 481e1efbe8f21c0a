/*
 * Geodetic computations on an ellipsoid of revolution given by its semi-major axis and inverse
 * flattening: the direct and inverse geodetic problems, a closed-form point-to-point distance, a
 * meridian arc length, and conversions between geographic and geocentric coordinates. Flattening,
 * polar radius, both eccentricities and the prime vertical radius are recomputed from the
 * EllipsoidParameter on each call, with no cached state. The public degree-based direct and
 * inverse methods convert angles and delegate to protected radian helpers. These helpers return
 * results by filling element 0 of caller arrays and by setting the end point's latitude and
 * longitude in degrees. The inverse helper chooses between the meridian arc routine, the
 * near-antipodal routine and an iterative general solution.
 */
package com.ixvatro.efa.util.coords.ellipsoid;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.ixvatro.efa.util.coords.GeocentricCoordinate;
import com.ixvatro.efa.util.coords.GeographicalCoordinate;
import com.ixvatro.efa.util.coords.GeographicalCoordinateDecimal;

public class Ellipsoid {

	/**
	 * Every derived quantity reads this object, and nothing is copied. getFlatteningF,
	 * getPolarRadiusB and both eccentricities recompute from it on each call, so later results
	 * reflect changes made through its setters.
	 */
	private final EllipsoidParameter ellipsoidParameter ;
	
	public Ellipsoid(EllipsoidParameter ellipsoidParameter) {
		super();
		this.ellipsoidParameter = ellipsoidParameter;
	}

	/**
	 * The end point is written into endPointP2 and the end azimuth, in degrees, into
	 * endAzimuthOfGeodeticLineAlpha21_deg[0].
	 */
	public boolean computeDirectSolution( 
			GeographicalCoordinateDecimal startPointP1,
			double startAzimuthOfGeodeticLineAlpha12_deg,  
			GeographicalCoordinateDecimal endPointP2,
			double[] endAzimuthOfGeodeticLineAlpha21_deg,
			double distanceS ) {
	
		// Converts degrees to radians, e.g. 90 becomes PI/2. The helper writes its end azimuth
		// into a local one-element array, which is converted back to degrees below.
		double startAzimuthOfGeodeticLineAlpha12_rad = 
			startAzimuthOfGeodeticLineAlpha12_deg / 180 * PI;
		double[] endAzimuthOfGeodeticLineAlpha21 = {0.0};
	
		boolean success = computeHelmertRainsfordDirectSolution( 
				startPointP1,
				startAzimuthOfGeodeticLineAlpha12_rad, 
				endPointP2,
				endAzimuthOfGeodeticLineAlpha21,
				distanceS );
		
		// On failure the caller's azimuth array is left unchanged. The helper returns true on its
		// only path.
		if( !success ) {
			return false ;
		}
		
		endAzimuthOfGeodeticLineAlpha21_deg[0] = 
			endAzimuthOfGeodeticLineAlpha21[0] / PI * 180.0;
		
		return true ;
	}	
	
	public double computeDistanceOnEllipsoid(
			GeographicalCoordinate geo1,
			GeographicalCoordinate geo2) {
		// Length along a sphere-like formula tied to the mean latitude E. N is a / sqrt(1 - e²),
		// and W = sqrt(1 + e'²·cos²E) scales both the latitude difference and the result. Angles
		// are read in radians, and the result is in the units of a. For two identical points D and
		// Fi are 0, so x, z and the result are 0.
		double E = ( geo2.getRadLatitude() + geo1.getRadLatitude() ) / 2.0 ;
		double a = getEquatorialRadiusA() ;
		double e2 = this.getFirstEccentricityESquare() ;
		double B = Math.sqrt(1-e2);
		double W = Math.sqrt( 1 + this.getSecondEccentricityESquare() * Math.cos(E) * Math.cos( E ) );
		double N = a / B ;
		double D = geo2.getRadLongitude() - geo1.getRadLongitude() ;
		double Fi = geo2.getRadLatitude() - geo1.getRadLatitude();
		double h = geo2.getRadLatitude() + geo1.getRadLatitude() ;
		
		double x1 = ( Math.cos( D/2) * Math.cos( D/2) )
		            * Math.sin( Fi/(2*W*W) )  * Math.sin( Fi/(2*W*W) );
		
		double x2 = ( Math.sin(D/2) * Math.sin(D/2))
						* Math.cos(h/2)
				        * Math.cos(h/2);
		
		double x = x1 + x2 ;
		double y = Math.sqrt( x );
		// Rounding can push the square root just above 1, where asin would return NaN. Clamping
		// gives z = PI/2 instead.
		if( y > 1.0 ) { y= 1.0 ;}
		double z = Math.asin( y );
		double S = 2 * z * N / W;
		return S ;

	}

	/**
	 * Helmert direct solution  
	 */	
	protected boolean computeHelmertRainsfordDirectSolution( 
			GeographicalCoordinateDecimal startPointP1,
			double startAzimuthOfGeodeticLineAlpha12_rad,  
			GeographicalCoordinateDecimal endPointP2,
			double[] endAzimuthOfGeodeticLineAlpha21_rad,
			double distanceS ) {
		
		// Reads P1 in radians and writes P2 in degrees, leaving its height untouched. It works on
		// the auxiliary sphere: from the reduced latitude it finds the angular distance by
		// fixed-point iteration, then derives the end latitude, longitude and back azimuth.
		double lonP1_rad = startPointP1.getRadLongitude();
		double latP1_rad = startPointP1.getRadLatitude();
		double f = this.getFlatteningF();
		double a = this.getEquatorialRadiusA();
		double alpha12 = startAzimuthOfGeodeticLineAlpha12_rad;
		double s = distanceS;
		
		// tangent of the reduced latitude
		double tan_beta1 = sin(latP1_rad) * (1-f) / cos(latP1_rad) ;
			
		double sin_alpha12 = sin(alpha12);
		double cos_alpha12 = cos(alpha12);
			
		double sigma1 = 0.0;
		// For a due east or west start azimuth cos_alpha12 is 0, and sigma1 stays 0 instead of
		// coming from atan2.
		if(cos_alpha12 != 0.0 ) {
			sigma1 = atan2( tan_beta1, cos_alpha12 ) * 2 ;
		}		
		
		// cos_beta1 is always positive, so sin_beta1 takes the sign of the start latitude.
		double cos_beta1 = 1.0 / sqrt( tan_beta1*tan_beta1 + 1 ) ;
		double sin_beta1 = tan_beta1 * cos_beta1 ;
		
		// sin_alpha is the sine of the azimuth where the line crosses the equator, which is the
		// same for the whole line.
		double sin_alpha = cos_beta1 * sin_alpha12 ;
		double cos2_alpha = -1.0 * sin_alpha * sin_alpha + 1 ; 
		
		// 1/(1-f)² - 1 equals e'², so u2 first holds sqrt(1 + e'²·cos²α) + 1. The next step turns
		// it into (sqrt - 1)/(sqrt + 1). Example: cos2_alpha = 0 gives 2, then 0, so A = 1 and A1
		// = 0.
		double u2 = sqrt( ( 1.0 / (1.0-f) /(1.0-f) - 1.0) * cos2_alpha + 1.0 ) + 1.0 ;
		
		u2 = ( u2 - 2 ) / u2 ;
		
		double A = ( ( u2*u2/4 + 1 ) / ( 1 - u2 ) ) ;
		
		// A1 = u2·(0.375·u2² - 1) is the coefficient of the series correction, and it is negative
		// for small u2.
		double A1 = 0.375 * u2 * u2 - 1.0  ;
		A1 *= u2 ;
		
		// First guess of the angular distance: the length divided by b·A, where b = a(1-f) is the
		// polar radius.
		double sig_hat = s / (1.0-f) / a / A ;
		// first approximation of the angular distance, kept for every iteration
		double sigma0 = sig_hat ;
		
		double sinSigHat = sin(sig_hat);
		double cosSigHat = cos(sig_hat);
		
		double sigma21 = sigma1 + sig_hat ;
				
		double cos2sigma21 = cos(sigma21)*cos(sigma21) * 2 -1.0 ;
		// sigma0 plus a series correction built from the current guess and sigma21. The loop
		// repeats this until two successive values differ by at most 5e-14 rad, and it ends only
		// on convergence.
		double sigma = (((4.0*sinSigHat*sinSigHat-3.0)*(2.0*cos2sigma21-1.0)*cos(sigma21)*A1/6.0+cos2sigma21*cosSigHat)*A1/4.0-cos(sigma21))*sinSigHat*A1+sigma0;
		
		while ( abs( sigma - sig_hat ) > 0.00000000000005 ) {
			sig_hat = sigma ;
									
			sinSigHat = sin(sig_hat);
			cosSigHat = cos(sig_hat);
			
			sigma21 = sigma1 + sig_hat ;
			cos2sigma21 = cos(sigma21)*cos(sigma21) * 2 -1.0 ;
			sigma = (((4.0*sinSigHat*sinSigHat-3.0)*(2.0*cos2sigma21-1.0)*cos(sigma21)*A1/6.0+cos2sigma21*cosSigHat)*A1/4.0-cos(sigma21))*sinSigHat*A1+sigma0;
			
		}
		
		// x3 feeds both the end latitude and the back azimuth. These final steps use the sine and
		// cosine of the guess before the last update, which differs from sigma by at most the
		// tolerance.
		double x3 = cos_beta1 * cosSigHat * cos_alpha12 - sin_beta1 * sinSigHat;
		double fi  = atan2( sin_beta1*cosSigHat+cos_beta1*sinSigHat*cos_alpha12, (1-f)*sqrt( sin_alpha*sin_alpha + x3*x3 ) ) ;
		double lan = atan2( sinSigHat*sin_alpha12, cos_beta1*cosSigHat-sin_beta1*sinSigHat*cos_alpha12);
		// C corrects the longitude difference on the auxiliary sphere, lan, for flattening, which
		// gives L, the longitude difference on the ellipsoid.
		double C = f*(4.0+f*(4.0-3.0*cos2_alpha))*cos2_alpha/16.0;
		double L = lan - (1-C)*f*sin_alpha*(sigma+C*sinSigHat*(cos(sigma21)+C*cosSigHat*cos2sigma21));
		
		// (lon_P2 / pi * 180)
		
		endPointP2.setLongitude( (lonP1_rad + L) / PI * 180.0 ) ;
		endPointP2.setLatitude( fi / PI * 180.0 );
		// The back azimuth is PI plus the azimuth of travel at P2, so it points from P2 toward P1.
		// Since atan2 lies in (-PI, PI], the value lies in (0, 2·PI].
		endAzimuthOfGeodeticLineAlpha21_rad[0] = PI + atan2(sin_alpha, x3);

		return true ;		
			
	}

	/**
	 * Helmert inverse solution  
	 */
	protected boolean computeHelmertRainsfordInverseSolution( 
			GeographicalCoordinateDecimal startPointP1,
			double[] startAzimuthOfGeodeticLineAlpha12_rad,  
			GeographicalCoordinateDecimal endPointP2,
			double[] endAzimuthOfGeodeticLineAlpha21_rad,
			double[] distanceS ) {
	
		// Three cases are handled. Longitudes equal within 5e-14 rad use the meridian arc. A
		// meridian gap within PI·f of PI with a point near the equator goes to
		// computeLiffOffAzimuthConstants or fails. Everything else iterates the longitude
		// difference on the auxiliary sphere.
		double lonP1_rad = startPointP1.getRadLongitude();
		double latP1_rad = startPointP1.getRadLatitude();
		
		double lonP2_rad = endPointP2.getRadLongitude();
		double latP2_rad = endPointP2.getRadLatitude();
		
		double f = getFlatteningF();
		double a = getEquatorialRadiusA();
		double e2 = getFirstEccentricityESquare();		
	
		// Compute the longitude difference on ellipsoid.
		double l_rad = lonP2_rad - lonP1_rad;
		double[] L = {0.0};
		// Along a single meridian the azimuths are 0 and PI. Identical points also take this
		// branch: their latitudes are equal, so they count as southward with length 0.
		if ( abs(l_rad) < 5.0e-14 ) {
			
	    	// Compute the meridional arc between the two latitudes.
			computeLengthOfMeridionalArc( latP1_rad, latP2_rad, L );
			distanceS[0] = abs(L[0]);
			
	    	// The start and the end azimuth is known.
			if( latP2_rad > latP1_rad ) {
				// northward meridian arc
				startAzimuthOfGeodeticLineAlpha12_rad[0] = 0.0;
				endAzimuthOfGeodeticLineAlpha21_rad[0] = PI;
			}
			else {
				// southward meridian arc
				startAzimuthOfGeodeticLineAlpha12_rad[0] = PI;
				endAzimuthOfGeodeticLineAlpha21_rad[0] = 0.0;				
			}
			return true ;
		}
		
		// Brings a difference lying within one turn into [-PI, PI]. For example, 3·PI/2 becomes
		// -PI/2 and -3·PI/2 becomes PI/2, while PI maps to -PI and -PI to PI.
		double l_rad_norm = ( l_rad >= 0 ) ? 
					( PI <= l_rad && l_rad < 2*PI ) ? l_rad - 2*PI : l_rad :
					( PI <= abs(l_rad) && abs(l_rad) < 2*PI ) ? l_rad + 2*PI : l_rad;
		
		double l_rad_abs = abs(l_rad_norm);
		// l_rad_abs is the angular gap between the meridians, at most PI.
		l_rad_abs = l_rad_abs > PI ? 2*PI-l_rad_abs : l_rad_abs ;
		
		
		// Test whether the longitude difference on ellipsoid is close to PI.
		if ( l_rad_abs >= PI * (1.0-f) ) {
			// Test whether one of the latitude is small.
			double lat1_abs = abs(latP1_rad);
			double lat2_abs = abs(latP2_rad);
		
			// Applies when one latitude is within 0.007 rad of the equator and one point lies on
			// or south of the equator while the other is at most 0.007 north. The inner test then
			// passes only when neither latitude exceeds 5e-14.
			if( ( lat1_abs <= 0.007  ||   lat2_abs <= 0.007 ) &&
			    ( ( latP1_rad <= 5.00e-14 && latP2_rad <= 0.007 ) || 
				( latP2_rad <= 5.00e-14 && latP1_rad <= 0.007 ) ) ) {
			
				// Test whether neither latitude is north of the equator.
				if( !( latP1_rad > 5.00e-14 || latP2_rad > 5.00e-14 ) ) {
					// L[0] is still 0 here and is autoboxed into both Double parameters.
					computeLiffOffAzimuthConstants( l_rad_norm, startAzimuthOfGeodeticLineAlpha12_rad,
							endAzimuthOfGeodeticLineAlpha21_rad, L[0], distanceS, L[0] );	
					return true ;
				}
				// The remaining near-antipodal, near-equator cases are not computed: zero azimuths
				// and zero distance, reported as a failure.
				startAzimuthOfGeodeticLineAlpha12_rad[0] = 0.0;	
				endAzimuthOfGeodeticLineAlpha21_rad[0] = 0.0;
				distanceS[0] = 0.0;
				return false ;

			}
		}
	
		// The general case.
		double b = a * (1.0-f);
		// u1 and u2 are the reduced latitudes. delta is the angular distance between them on the
		// auxiliary sphere for the current longitude difference, and sin_alpha is the sine of the
		// equator-crossing azimuth.
		double epsi = e2 / (1-e2);  // square of the second eccentricity
		double f2  = f * f;
		double f3 = f * f2;
		double f4 = f * f3;
		double tgu1 = ( 1.0 - f ) * sin(latP1_rad) / cos(latP1_rad);
		double tgu2 = ( 1.0 - f ) * sin(latP2_rad) / cos(latP2_rad);
		
		double u1 = atan(tgu1);
		double u2 = atan(tgu2);
		double sin_u1 = sin(u1);
		double cos_u1 = cos(u1);			
		double sin_u2 = sin(u2);
		double cos_u2 = cos(u2);						
		double cos_l = cos(l_rad);
		double sin_l = sin(l_rad);
		double cos_delta = sin_u1*sin_u2 + cos_u1*cos_u2*cos_l;
		double X = cos_u2*sin_l;
		double Y = cos_u1*sin_u2 - sin_u1*cos_u2*cos_l;
		double sin_delta = sqrt( X*X + Y*Y );
    
		double delta = atan2( sin_delta, cos_delta) ;

		double sin_alpha = cos_u1*cos_u2*sin_l / sin_delta ;
		double cos2_alpha = 1.0 - sin_alpha * sin_alpha ;
		double cos4_alpha = cos2_alpha * cos2_alpha ;
		double cos6_alpha = cos2_alpha * cos4_alpha;
			
		// A, B, C and C3 depend only on f and stay fixed through the iteration. A1, B1 and C1
		// scale them by powers of cos²α and are recomputed on each pass.
		double A = f2 * ( 1.0 + f + f2) ;
		double A1 = A * cos2_alpha / 4.0 ;
		double B = f3 * 3.0 * ( 1.0 + 2.25 * f ) ;
		double B1 = B * cos4_alpha / 16.0 ;
		double C = f3 * ( 1.0 + 2.25 *f ) ;
		double C1 = C * cos4_alpha ;
		double C3 = 15.0 * f4 ;
		
		double v = 0.0;
		double v1 = sin_u1;
		// v3 becomes cos_delta - 2·sin u1·sin u2/cos²α, the cosine of twice the midpoint's angular
		// distance from the equator crossing. For a line along the equator cos²α is near 0, so v
		// stays 0.
		if( cos2_alpha > 5.00e-15 ) {
			// Not an equatorial geodetic line. 
			v = v1 * (-2.0) * sin_u2 / cos2_alpha ;
		}
		double v3 = cos_delta + v;
		// From v3 and sin_delta, the double- and triple-angle identities give the cosines of 4 and
		// 6 times that midpoint distance (v4, v5) and the sines of 2 and 3 times delta (v6, v8).
		double v4 = 2.0 * v3 * v3 - 1.0 ;
		double v5 = ( 4.0 * v3*v3 - 3.0 ) * v3 ;
		double v6 = 2.0 * sin_delta * cos_delta ;
		double v8 = ( 3.0 - 4.0 * sin_delta * sin_delta ) * sin_delta ;
		double v9 = f - A1 + B1 - 25.0 * f4 * cos6_alpha / 128.0;
		double v10 = A1 - C1 / 4.0 + 75.0 * f4 * cos6_alpha / 256.0;
		double v11 = C1 / 32.0 - C3 * cos6_alpha / 256.0 ;
		double v12 = 5.0 * f4 * cos6_alpha / 768.0;
		// The new longitude difference on the auxiliary sphere is the ellipsoid difference plus a
		// flattening series times sin α.
		double l = l_rad + (v9 * delta + v10 * sin_delta * v3 + v11 * v6 * v4 + v12 * v8 * v5) * sin_alpha ;
		
		
		double l_diff = abs(l - l_rad) ;
    
		// Repeats the same evaluation with the latest l until two successive values agree within
		// 5e-14 rad. u1, u2 and the f-only constants are reused, and the loop ends only on
		// convergence.
		while ( l_diff > 5.00e-14 ) {
			cos_l = cos(l);
			sin_l = sin(l);
			double cos_delta2 = sin_u1 * sin_u2 + cos_u1 * cos_u2 * cos_l;
			X = cos_u2  * sin_l;
			Y = cos_u1 * sin_u2 - sin_u1 * cos_u2 * cos_l;
			sin_delta = sqrt( X *X + Y*Y ) ;
			delta = atan2(sin_delta,cos_delta2);
			sin_alpha = cos_u1 * cos_u2 * sin_l / sin_delta;
			cos2_alpha = 1.0 - sin_alpha*sin_alpha;
			double cos4_alpha2 = cos2_alpha * cos2_alpha;
			double cos6_alpha2 = cos2_alpha * cos4_alpha2;
			double A1_2 = A * cos2_alpha / 4.0;
			double B1_2 = B * cos4_alpha2 / 16.0; 
			double C1_2 = C * cos4_alpha2; 
			v = 0.0;
			if( cos2_alpha > 5.00e-15 ) {
				// Not an equatorial geodetic line. 
				v = v1 * (-2.0) * sin_u2 / cos2_alpha ;
			}
			v3 = cos_delta2 + v;
			v4 = 2.0 * v3 * v3 - 1.0 ;
			v5 = ( 4.0 * v3*v3 - 3.0 ) * v3 ;
			v6 = 2.0 * sin_delta * cos_delta2 ;
			v8 = ( 3.0 - 4.0 * sin_delta * sin_delta ) * sin_delta ;
			double v9_2 = f - A1_2 + B1_2 -
				25.0 * f4 * cos6_alpha2 / 128.0;
			double v10_2 = A1_2 - C1_2 / 4.0 +
				75.0 * f4 * cos6_alpha2 / 256.0;
			double v11_2 = C1_2 / 32.0 - C3 * cos6_alpha2 / 256.0 ;
			double v12_2 = 5.0 * f4 * cos6_alpha2 / 768.0;
			double l2 = l_rad + 
				(v9_2 * delta + v10_2 * sin_delta * v3 + v11_2 * v6 * v4 + 
					v12_2 * v8 * v5) * sin_alpha;
			l_diff = abs(l2 - l) ;
			l = l2;
		}
		// epsi_alpha is e'²·cos²α, and e2_alpha, e4_alpha and e6_alpha hold its second, third and
		// fourth powers.
		double epsi_alpha = epsi * cos2_alpha;
		double e2_alpha = epsi_alpha * epsi_alpha ;
		double e4_alpha = epsi_alpha * e2_alpha ;
		double e6_alpha = epsi_alpha * e4_alpha ;
    
		double v7_2 = -0.046875 ;
		double v8_2 = 0.01953125 ;
		double v9_2 = -175.0 / 16384.0 ;
		// The length is b times a series in delta, sin_delta·v3, v6·v4 and v8·v5. Its coefficients
		// are polynomials in epsi_alpha, all taken from the last iteration.
		distanceS[0] = b * ((1.0 + epsi_alpha / 4.0  +  v7_2 * e2_alpha + v8_2 *e4_alpha +
			v9_2 * e6_alpha ) * delta +      
		( -0.25 * epsi_alpha + epsi_alpha *epsi_alpha / 16.0 - 0.029296875 * e4_alpha +
			35.0 * e6_alpha / 2048.0 ) * sin_delta * v3 +       
		( -0.0078125 * e2_alpha + 0.005859375 * e4_alpha -
			35.0 * e6_alpha / 8192.0 ) * v6 * v4 +       
		( -0.0006510416666666666 * e4_alpha + 5.0 * e6_alpha / 6144.0 ) * v8 * v5 ); 
		
		if ( l_rad > PI  ) {
			l_rad -= 2*PI ;
		}
		double l_rad_test = ( abs(l_rad) > PI ) ? l_rad + 2*PI : l_rad ;
		
		// Default azimuths for a line along the equator: PI/2 for a positive difference and 3·PI/2
		// for a negative one. The back azimuth is opposite, e.g. 3·PI/2 + PI = 5·PI/2 is reduced
		// to PI/2.
		double alpha_1 = l_rad_test < 0 ? 3.0/2*PI : 0.5*PI;
		double alpha_2 = alpha_1 + PI;
		alpha_2 = alpha_2 > 2 * PI ? alpha_2 - 2 * PI : alpha_2 ;
		
		// Otherwise the azimuths come from the tangents at both ends. sin_alpha/cos_u1 is the sine
		// of the start azimuth, and atan2 with test/tgU1 as cosine picks its quadrant.
		if ( !( abs(sin_u1) < 5.00e-15 && abs(sin_u2) < 5.00e-15 ) ) {
			// Not an equatorial geodetic line.
			double tgU1 = sin_l * cos_u2 / ( sin_u2*cos_u1 - sin_u1*cos_l*cos_u2 );
			double tgU2 = sin_l * cos_u1 / ( sin_u1*cos_u2 - cos_l*sin_u2*cos_u1 );
			double test = sin_alpha / cos_u1;
			double alpha_a = atan2 ( test, test / tgU1 ) ;
			double alpha_b = PI - atan2 ( -1.0 * sin_alpha/cos_u2 ,
					-1.0 * sin_alpha/cos_u2 / tgU2 ) ;
			
			alpha_1 = alpha_a ;
			alpha_2 = alpha_b ;
		}
		
		// A negative angle gets one full turn added.
		alpha_2 = alpha_2 < 0 ? alpha_2+2*PI : alpha_2 ;
		
		
		alpha_1 = alpha_1 < 0 ? alpha_1+2*PI : alpha_1 ;
		
		startAzimuthOfGeodeticLineAlpha12_rad[0] = alpha_1;
		endAzimuthOfGeodeticLineAlpha21_rad[0] = alpha_2;
		
		return true ;		
	}

	/**
	 * The start and end azimuths, in degrees, and the length of the line are written into element
	 * 0 of the three arrays.
	 */
	public boolean computeInverseSolution(  
			GeographicalCoordinateDecimal startPointP1,
			double[] startAzimuthOfGeodeticLineAlpha12_deg,  
			GeographicalCoordinateDecimal endPointP2,
			double[] endAzimuthOfGeodeticLineAlpha21_deg,
			double[] distanceS ) {
          
        // Radian azimuths go into local arrays and are converted to degrees only on success.
        // distanceS is handed straight to the helper, so the length lands in the caller's array
        // even on failure, where it is set to 0.
        double[] a12_rad = {0.0};
        double[] a21_rad = {0.0};
        boolean success = computeHelmertRainsfordInverseSolution( 
                startPointP1, 
                a12_rad,  
                endPointP2, 
                a21_rad, 
                distanceS );
        if( !success ) {
            return false ;
        }
        
        startAzimuthOfGeodeticLineAlpha12_deg[0] = a12_rad[0] / PI * 180.0;
		endAzimuthOfGeodeticLineAlpha21_deg[0] = a21_rad[0] / PI * 180.0;
		
		return true ;
	}

	/**
	 * Compute the length [m] of meridional arc 
	 */
	protected boolean computeLengthOfMeridionalArc( double latitude1, double latitude2, double[] length  ) {
		
		// Computes a(1-e²) times a series in e²: a linear term in the latitude difference plus
		// sine terms of 2, 4, 6, 8 and 10 times each latitude. The absolute value is stored, so
		// the order of the latitudes does not matter, and the method always returns true.
		double a = getEquatorialRadiusA() ;
		double eSquare = getFirstEccentricityESquare();	
		// absolute value
		double B1 = abs(latitude1);
		double B2 = abs(latitude2);
	
		double eSq2 = eSquare * eSquare;
		double eSq3 = eSq2 * eSquare;
		double eSq4 = eSq3 * eSquare;
		
		// With e² = 0 every coefficient vanishes except A1 = 1, so the result is a·|latitude2 -
		// latitude1|, as on a sphere.
		double c = .75 * eSquare;
		double c2 = 0.234375 * eSq2;
		double c4 = 0.068359375 * eSq3;
		double c6 = 0.01922607421875 * eSq4;
		double c8 = eSq4 * eSquare * 0.00528717041015625;
		
		double A1 = c + 1.0 + (3.0 * c2) + (10.0 * c4) + (35.0 * c6) + (126.0 * c8) ;
		double A2 = c + (4.0*c2) + (15.0 * c4) + (56.0 * c6) + (210.0 * c8) ;
		double A3 = c2 + (6.0 * c4) + (28.0 * c6) + (120.0 * c8) ;
		double A4 = c4 + (8.0 * c6) + (45.0 * c8) ;
		double A5 = c6 + (10.0 * c8) ;
		double A6 = c8 ;
		
		// bounds around PI / 2
		double phi_min = 1.5707963267948915;  
		double phi_max = 1.5707963267949017;
		
		// For an arc from the equator to a pole each sine term is zero in exact arithmetic, so
		// skipping them drops only rounding residue.
		double t = (latitude2 - latitude1) * A1 ;
		// The periodic terms are skipped for an arc from the equator to a pole.
		if( B1 > 5.0e-15 ||
		    ! ((B2 > phi_min) && (B2 < phi_max ) )) {
				t += -1.0 * ( sin(2.0*latitude2) - sin(2.0*latitude1) ) * A2 / 2 ;
				t += ( sin(4.0*latitude2) - sin(4.0*latitude1) ) * A3 / 4 ;
				t += -1.0 * ( sin(6.0*latitude2) - sin(6*latitude1) ) * A4 / 6 ;
				t += ( sin(8.0*latitude2) - sin(8.0*latitude1) ) * A5 / 8 ;
				t += -1.0 * ( sin(10.0*latitude2) - sin(10.0*latitude1) ) * A6 / 10 ; 
		}
		t = a * ( 1.0 - eSquare ) * t;
		length[0] = abs(t);
		return true ;
	}	
	
	
	/**
	 * Computes the azimuth at the starting point and the azimuth at the ending point
	 * of the geodetic line and its length, for a longitude difference close to PI. They are
	 * written into element 0 of a12, a21 and s.
	 *
	 * @param l   longitude difference on ellipsoid between the points
	 * @param a12 angle between the geodetic line and the meridian at the initial point
	 * @param a21 angle between the geodetic line and the meridian at the final point
	 * @param s   geodetic line length
	 */
	protected boolean computeLiffOffAzimuthConstants( 
			double l, 
			double[] a12, 
			double[] a21, 
			Double L, 
			double[] s, 
			Double l2 
	) {
		
		// Solves sin σ = delta / A(σ) by fixed-point iteration, starting from asin(delta), until
		// successive values differ by at most 5e-13. A is a cubic in cos²σ with the beta
		// coefficients. The caller's test |l| >= PI(1-f) keeps delta at most 1. Example: l = -PI
		// gives delta = 0 and sigma 0, so the start azimuth is 2·PI and the end azimuth 0.
		double a = getEquatorialRadiusA() ;     	
		double f = getFlatteningF();
		double e2 = getFirstEccentricityESquare();
		double absl = abs( l );
		double delta = ( PI - absl ) / f / PI ;
		double sigma = asin ( delta );
		Double delta1 = Double.MAX_VALUE;
		double beta1 = f*(1+f*(1.0+f))*(-0.25);
		double beta2 = f * f * ( 0.1875 * ( ( 2.25 * f ) + 1.0 ) ) ;
		double beta3 = -0.1953125 * f * f * f ;
		Double A = L;
    
		while( delta1 > 5.00e-13 ) {
			double   cos2_sigma = cos( sigma )* cos( sigma );
			A = 1 + beta1*cos2_sigma  + beta2*cos2_sigma*cos2_sigma + 
					beta3*cos2_sigma*cos2_sigma*cos2_sigma;
			double next = asin( delta / A );
			delta1 = abs( next - sigma );
			sigma = next; 
		}
		
		// A positive difference mirrors the angle to the other side of the circle, so the start
		// azimuth turns east of north toward the end point.
		if( l > 0 ) {
			sigma =  2.0 * PI - sigma;
		}
		double startAzimuth = 2.0 * PI - sigma;
		// Mirroring does not change the cosine, since cos(2·PI - σ) = cos σ.
		double epsi1 = e2 / ( 1 - e2 );
		double cos2_sigma = cos( sigma);
		cos2_sigma *= cos2_sigma;
		double epsi_s = epsi1 * cos2_sigma;
		double es2 = epsi_s *  epsi_s;
		double es3 = es2 * epsi_s ;
		double es4 = es3 * epsi_s ;  
		double l2Value = 1.0 + epsi_s / 4.0 - 0.046875 * es2 + 0.01953125 * es3 +
        -0.0106811523437500 * es4; 
		// The points are opposite on the auxiliary sphere, so the length is b·PI times the series
		// of the general case.
		double lineLength = PI * a * ( 1.0 - f ) * l2Value;
		
		double endAzimuth = sigma;
		a12[0] = startAzimuth;
		a21[0] = endAzimuth;
		s[0] = lineLength;
	
		return true ;
	}
	
		
	/**
	 * Converts geocentric coordinates of points (x, y, z) to geographic (lat, lon, h).
	 * 
	 * @param p geocentric coordinate
	 * @return geographical coordinate
	 */
	public GeographicalCoordinateDecimal convertGeocentric2GeographicalCoordinate( GeocentricCoordinate p ) {
		
		// Starts from atan(z/r), which ignores flattening, where r is the distance from the polar
		// axis. Each pass recomputes the height h and then the latitude from N until the change is
		// at most 1e-10 rad.
		GeographicalCoordinateDecimal geographicalCoordinate = new GeographicalCoordinateDecimal();
		
		double e2 = getFirstEccentricityESquare();
		double r = sqrt(p.getX()*p.getX() + p.getY()*p.getY());
		double fi_prev = atan( p.getZ() / r );
  
		// iterate until the latitude changes by no more than 1e-10
		double epsilon = 1.0; // change of the latitude in the last step
		  
		while( epsilon > 1.0e-10 ) {

	        // estimate current elevation 
	        
			double N_fi_prev = getPrimeVerticalRadiusN(fi_prev);
	        double h = r / cos( fi_prev ) - N_fi_prev;
	  
			// tan φ = (z/r) / (1 - e²·N/(N+h)), where pow(…, -1) is the reciprocal.
			double fi = atan( ( p.getZ() / r ) * pow( 1-e2*N_fi_prev/(N_fi_prev+h), -1 ));	  
			epsilon = abs( fi_prev - fi);
			fi_prev = fi;
		}
		
		geographicalCoordinate.setLatitude( fi_prev * 180.0 / PI );
		// atan gives only ±90°, so the signs of x and y fix the half-plane. For example, x = -1, y = 1
		// gives -45°, corrected to 135°; x = -1, y = -1 gives 45°, corrected to -135°.
		geographicalCoordinate.setLongitude( atan( p.getY() / p.getX() ) * 180.0 / PI );
		
		if( p.getY() >= 0 && p.getX() < 0.0 ) {
			geographicalCoordinate.setLongitude( geographicalCoordinate.getLongitude() + 180.0 );
		}
		else if( p.getY() < 0.0 && geographicalCoordinate.getLongitude() >= 0.0 ) {
			geographicalCoordinate.setLongitude( geographicalCoordinate.getLongitude() + -180.0 );
		}
		else if( p.getY() < 0.0 && geographicalCoordinate.getLongitude() < 0.0 ) {	
			geographicalCoordinate.setLongitude( geographicalCoordinate.getLongitude() );
		}
		
		// Height along the normal, from the same relation the loop uses, evaluated at the final
		// latitude.
		geographicalCoordinate.setHeight( r / cos( fi_prev ) - getPrimeVerticalRadiusN(fi_prev) );
		
		return  geographicalCoordinate ;
	}
	
	
	/**
	 * Converts geographical ellipsoidic coordinates (f, l, h) to Cartesian (x, y, z).
	 * 
	 * @param geographicalCoordinateDecimal geographical coordinate
	 * @return geocentric coordinate
	 */
	public GeocentricCoordinate convertGeographical2GeocentricCoordinate( GeographicalCoordinateDecimal geographicalCoordinateDecimal) {
	
		// Uses a closed form on radian inputs: X and Y are (N + h)·cos lat times cos or sin lon,
		// and Z is (N(1-e²) + h)·sin lat. Example: lat = lon = h = 0 gives (a, 0, 0).
		GeocentricCoordinate geocentricCoordinate = new GeocentricCoordinate();
		
		double e2 = getFirstEccentricityESquare();
		
		// produce radians
 
		double lonRad = geographicalCoordinateDecimal.getRadLongitude(); 
		double latRad = geographicalCoordinateDecimal.getRadLatitude();
		double N = getPrimeVerticalRadiusN( latRad  );
  
		geocentricCoordinate.setX( ( geographicalCoordinateDecimal.getHeight() + N ) * cos(latRad) * cos(lonRad) );
		geocentricCoordinate.setY( ( geographicalCoordinateDecimal.getHeight() + N ) * cos(latRad) * sin(lonRad) );
		geocentricCoordinate.setZ( ( N*(1.0-e2) + geographicalCoordinateDecimal.getHeight() ) * sin(latRad) );
		
		return geocentricCoordinate ;
		
	}

	public EllipsoidParameter getEllipsoidParameter() {
		return ellipsoidParameter;
	}

	public double getEquatorialRadiusA() {
		return this.ellipsoidParameter.getEquatorialRadiusA();
	}
	
	/**
	 * Equals f(2 - f). For example, a = 1 and inverse flattening 2 give f = 0.5, b = 0.5 and e² =
	 * 0.75.
	 */
	public double getFirstEccentricityESquare() {
		double a = this.ellipsoidParameter.getEquatorialRadiusA() ;
		double b = getPolarRadiusB() ;
		double eSquare = ( a * a - b * b ) / ( a * a);
		return eSquare ;
	}
	
	public double getFlatteningF() {
		// An inverse flattening of 0, as left by the no-argument EllipsoidParameter constructor,
		// yields positive infinity.
		return 1.0 / this.ellipsoidParameter.getInverseFlattening();
	}

	public double getPolarRadiusB() {
		double a = this.ellipsoidParameter.getEquatorialRadiusA() ;
		return a - ( getFlatteningF() * a ) ;
	}

	public double getPrimeVerticalRadiusN(double latitude) {
		// Radius of curvature in the prime vertical, with the latitude in radians. At the equator
		// N = a.
		return getEquatorialRadiusA() / sqrt ( 1 - getFirstEccentricityESquare() * pow ( sin(latitude), 2) ) ;
	}

	public double getSecondEccentricityESquare() {
		double a = this.ellipsoidParameter.getEquatorialRadiusA() ;
		double b = getPolarRadiusB() ;
		// With a = 1 and inverse flattening 2: (1 - 0.25)/0.25 = 3.
		return ( a * a - b * b ) / ( b * b);
	}
	

}
