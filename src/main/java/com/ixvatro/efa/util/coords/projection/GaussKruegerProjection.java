/*
 * Gauss-Krüger projection built on the inherited transverse Mercator conversions. A zone g sets
 * the central meridian and a false easting of (g+0.5)·1,000,000 before each conversion is
 * delegated. Zone 0 means the zone is picked per point: from the millions of the easting going
 * inverse, or from the longitude going forward. Zones up to 60 sit at 3g degrees, zones 61–120 at
 * -180+3(g-60) degrees. Each conversion writes the central meridian and false easting into the
 * inherited state, so they hold the last zone used.
 */
package com.ixvatro.efa.util.coords.projection;

import com.ixvatro.efa.util.coords.GeographicalCoordinate;
import com.ixvatro.efa.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.efa.util.coords.ellipsoid.Ellipsoid;

public class GaussKruegerProjection extends TransverseMercatorProjection {
	
	private short gkZone = 0;
	
	public GaussKruegerProjection() {
	}
	
	public GaussKruegerProjection(Ellipsoid e, short gkZone) throws IllegalArgumentException {
		
		// Zone 4 gives a 12° central meridian and a false easting of 4,500,000; zone 119 gives -3°
		// and 119,500,000.
		super(e,
			   ((gkZone>=0) && (gkZone<=60)) ? Math.PI*(3.0*gkZone)/180.0 : Math.PI*(-180.0+(3.0*(gkZone-60)))/180.0,
			   0.0,
			   (gkZone+0.5)*1000000.0,
			   0.0,
			   1.0);
		
		if ((gkZone<0) || (gkZone>120)) {
			throw new IllegalArgumentException("gkZone is out of range [0-120]");
		}
		this.gkZone = gkZone;
	}

	public GeographicalCoordinateDecimal convertGaussKrueger2Geographical(GaussKruegerCoordinate gaussKrueger) {
		double east = gaussKrueger.getRightValue();
		double north = gaussKrueger.getHeightValue();
		double height = gaussKrueger.getHeight();
						
		short g = gkZone;
		if (g==0) {
			// An easting of 4,512,345 gives zone 4; a negative easting gives a negative zone and
			// the exception below.
			g = (short) Math.floor(east / 1000000.0);
		}
					
		if ( (g<0) || (g>120) ) {
			throw new IllegalArgumentException("gkZone is out of range [0-120]");
		}
		if (g>60) {			
			this.setRadCentralMeridianLongitude((Math.PI*(-180.0+(3.0*(g-60)))/180.0));	
		}
		else{ 
			this.setRadCentralMeridianLongitude(Math.PI*(3.0*g)/180.0);
		}
		this.setFalseEasting((g+0.5)*1000000.0);
	
		MercatorCoordinate mercator = new MercatorCoordinate(north, east, height);
		return convertTransverseMercator2Geographical(mercator);
		
	}
	
	public GaussKruegerCoordinate convertGeographical2GaussKrueger(GeographicalCoordinate geographical) throws IllegalArgumentException {

		short g = gkZone;
		if (g==0) {
			// Below 1.5° the zone is shifted by 120: -2° gives 119.83, truncated to 119 (meridian
			// -3°), and 0.5° gives 120 (meridian 0°).
			if ((geographical.getRadLongitude()*180.0/Math.PI) >= 1.5) {
				// Snaps to the nearest 3° meridian: 13.4° gives (13.4+1.5)/3 = 4.97, truncated to
				// zone 4 at 12°.
				g = (short) (((geographical.getRadLongitude()*180.0/Math.PI)+1.5)/3.0);
			} else {
				//handle area at the greenwich meridian...
				g = (short) ((((geographical.getRadLongitude()*180.0/Math.PI)+1.5)/3.0) + 120.0);
			}			
		}
		
		if ((g < 0) || (g > 120)) {
			throw new IllegalArgumentException("gkZone is out of range [0-120]");
		}
		if (g > 60) {			
			this.setRadCentralMeridianLongitude((Math.PI*(-180.0+(3.0*(g-60)))/180.0));	
		} else {
			this.setRadCentralMeridianLongitude(Math.PI*(3.0*g)/180.0);
		}
		this.setFalseEasting((g+0.5)*1000000.0);
		
        MercatorCoordinate mercator = convertGeographical2TransverseMercator(geographical); 
			    
	    // Northing goes into heightValue and easting into rightValue.
	    GaussKruegerCoordinate gk = new GaussKruegerCoordinate(mercator.getNorthValue(), mercator.getEastValue(), mercator.getHeight());
	    
	    return gk;
	}
	
	/**
	 *  convert geographical coordinates to GaussKrueger 
	 *  gaussKrueger x is mapped as rightValue
	 *  gaussKrueger y is mapped as heightValue
	 */
	@Override
	public ProjectionCoordinate convertGeographical2Projection(GeographicalCoordinateDecimal geographical) {
		
		GaussKruegerCoordinate gaussKrueger = convertGeographical2GaussKrueger(geographical);
		
		if (gaussKrueger == null) {
			return null;
		}
		
		ProjectionCoordinate projection = new ProjectionCoordinate(gaussKrueger.getRightValue(), gaussKrueger.getHeightValue(),
				                                                   gaussKrueger.getHeight());
		
		return projection;
	}
	
	@Override
	public GeographicalCoordinateDecimal convertProjection2Geographical(ProjectionCoordinate projection) {
		
		// Reverses the mapping of the forward conversion: Y becomes the northing, X the easting.
		GaussKruegerCoordinate gaussKrueger = new GaussKruegerCoordinate(projection.getYValue(), projection.getXValue(),
				                                                         projection.getHeight());
		
		return convertGaussKrueger2Geographical(gaussKrueger);
	}
}
