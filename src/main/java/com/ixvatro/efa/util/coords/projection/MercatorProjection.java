/*
 * Mercator projection on an ellipsoid, with the central meridian fixed at Greenwich. Longitude
 * scales linearly by the equatorial radius into easting, and latitude passes through the
 * ellipsoidal isometric-latitude formula into northing. The inverse recovers latitude by
 * fixed-point iteration. Latitudes are clamped to ±89.5° going forward and rejected beyond that
 * coming back, and eastings or northings outside fixed bounds raise IllegalArgumentException.
 * Projection.createProjection builds it for EPSG3857.
 */
package com.ixvatro.efa.util.coords.projection;

import com.ixvatro.efa.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.efa.util.coords.ellipsoid.Ellipsoid;

public class MercatorProjection extends Projection {

	private Ellipsoid ellipsoid;
	
	/**
	 * ±20,100,000 m is about ±180.56° of longitude at a = 6,378,137 m, so points slightly past the
	 * antimeridian are still accepted.
	 */
	static final double MIN_EASTING = -20100000.0;
	static final double MAX_EASTING = 20100000.0;
	static final double MIN_NORTHING = -35000000;
	static final double MAX_NORTHING = 35000000;
	/**
	 * Clamping at 89.5° keeps the northing finite: on a sphere with a = 6,378,137 m it gives
	 * a·ln(1/tan(0.25°)) ≈ 34.66 million m, inside the ±35 million bounds.
	 */
	static final double MIN_LAT = -89.5;
	static final double MAX_LAT = 89.5;
	
	/**
	 * Protected, so only subclasses or code in this package, such as the Projection factory,
	 * create instances.
	 */
	protected MercatorProjection(Ellipsoid ellipsoid) {
		setEllipsoid(ellipsoid);
	}
	
	/**
	 *  convert latitude / longitude to MercatorCoordinate
	 */
	private MercatorCoordinate convertGeographical2MercatorCoordinate(GeographicalCoordinateDecimal geographical) {

		MercatorCoordinate mercatorCoordinate = new MercatorCoordinate();
		
		double lambda0 = 0.0;
		
		// East
		mercatorCoordinate.setEastValue(ellipsoid.getEquatorialRadiusA()*(geographical.getRadLongitude()-lambda0));

		// North ...with some additional cropping of latitudes near +/- 90 deg
		double phi = geographical.getRadLatitude();
		if (geographical.getLatitude() < MIN_LAT) {
			phi = Math.PI*MIN_LAT/180.0;
		}
		if (geographical.getLatitude() > MAX_LAT) {
			phi = Math.PI*MAX_LAT/180.0;
		}

		double polFlat = ellipsoid.getPolarRadiusB()/ellipsoid.getEquatorialRadiusA(); 
		// First eccentricity from the axis ratio: e² = 1 − (b/a)².
		double eSq = 1.0-polFlat*polFlat; 
		double e = Math.sqrt(eSq);

		double esphi = e*Math.sin(phi);
		
		double ret = (1.0 - esphi) / (1.0 + esphi);
		ret = Math.pow(ret,(e*0.5));
		// Builds tan(π/4 − φ/2) divided by ((1 − e·sinφ)/(1 + e·sinφ))^(e/2), and the next line
		// takes −a·ln of it; with e = 0 this is the spherical a·ln tan(π/4 + φ/2).
		ret = Math.tan(0.5*((Math.PI*0.5) - phi)) / ret;
		ret = (-1.0 * ellipsoid.getEquatorialRadiusA()) * Math.log(ret);
			
		mercatorCoordinate.setNorthValue(ret);
		mercatorCoordinate.setHeight(geographical.getHeight());
		
		if ((mercatorCoordinate.getEastValue() < MIN_EASTING) || (mercatorCoordinate.getEastValue() > MAX_EASTING)) {
			throw new IllegalArgumentException("East value out of range [-20100000 - 20100000]");
		}

		if((mercatorCoordinate.getNorthValue() < MIN_NORTHING) || (mercatorCoordinate.getNorthValue() > MAX_NORTHING)) {
			throw new IllegalArgumentException("North value out of range [-35000000 - 35000000]");
		}
		
		return mercatorCoordinate;
	}

	/**
	 *  convert geographical coordinates to projection coordinates 
	 */
	@Override
	public ProjectionCoordinate convertGeographical2Projection(GeographicalCoordinateDecimal geographical) {
		MercatorCoordinate mercator = convertGeographical2MercatorCoordinate(geographical);
		
		if (mercator == null) {
			return null;
		}
				
		// East becomes X and north becomes Y; convertProjection2Geographical reverses this.
		ProjectionCoordinate projection = new ProjectionCoordinate(mercator.getEastValue(), mercator.getNorthValue(),
				                                                   mercator.getHeight());
		return projection;	 
	}
	 
	/**
	 *  convert MercatorCoordinate to GeographicalCoordinates 
	 */
	private GeographicalCoordinateDecimal convertMercator2GeographicalCoordinate(MercatorCoordinate mercatorCoordinate){
	
		GeographicalCoordinateDecimal gc = new GeographicalCoordinateDecimal();
		
		double lambdaZero = 0.0;
			
		// Longitude
		gc.setLongitude((lambdaZero + (mercatorCoordinate.getEastValue()/ellipsoid.getEquatorialRadiusA()))*180.0/Math.PI);

		// Latitude 

		double ts = Math.exp(-1.0 * mercatorCoordinate.getNorthValue()/ellipsoid.getEquatorialRadiusA());
		
		double polFlat = ellipsoid.getPolarRadiusB()/ellipsoid.getEquatorialRadiusA(); 
		double eSq = 1.0-polFlat*polFlat; 
		double e = Math.sqrt(eSq); 
		double eSUBTwo =e *0.5;

		// Starts far from any valid latitude so the loop runs at least once.
		double phiCheck = 10.0;
		// Spherical first guess. Each pass reapplies the eccentricity correction using the
		// previous latitude and stops once the change is at most 1e-9 rad, or after 15 passes.
		double phi = (Math.PI*0.5)-(2.0*Math.atan(ts));
		int i = 0;
		while((Math.abs(phi-phiCheck)>0.000000001) && (i<15)) {
			phiCheck = phi;
			phi = (Math.PI*0.5)-(2.0*Math.atan(ts*Math.pow(((1-e*Math.sin(phiCheck))/(1+e*Math.sin(phiCheck))),eSUBTwo)));
			i++;
		}
		gc.setLatitude(180.0*phi/Math.PI);
		gc.setHeight(mercatorCoordinate.getHeight());
		
		// Northings that decode to more than ±89.5° are rejected here on the resulting latitude,
		// not on the raw northing.
		if((gc.getLatitude() < MIN_LAT) || (gc.getLatitude() > MAX_LAT)) {
			throw new IllegalArgumentException("North value out of range [-35000000 - 35000000]");
		}
			
		return gc;
		
	}
	
	/**
	 *  convert projection coordinates to geographical coordinates
	 */
	@Override
	public GeographicalCoordinateDecimal convertProjection2Geographical(ProjectionCoordinate projection) {
		
		MercatorCoordinate mercator = new MercatorCoordinate(projection.getYValue(), projection.getXValue(), projection.getHeight());
		
		return convertMercator2GeographicalCoordinate(mercator);
	}

	
	public Ellipsoid getEllipsoid() {
		return ellipsoid;
	}
	
	public void setEllipsoid(Ellipsoid ellipsoid) {
		this.ellipsoid = ellipsoid;
	}

	
}
