package com.ixvatro.efa.util.coords.projection;

import com.ixvatro.efa.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.efa.util.coords.GeographicalCoordinateDegMinSec;
import com.ixvatro.efa.util.coords.GeographicalCoordinateDegMinSecValue;
import com.ixvatro.efa.util.coords.ellipsoid.Ellipsoid;

/**
 * Base for 2D map projections. Instances come from createProjection.
 */
public abstract class Projection {

	/**
     * factory method to create the appropriate 2D map projection instance over the given ellipsoid.
     *  
     * The projectionMnemonic defines the MAP PROJECTION used to represent the Ellipsoid as a two-dimensional X-Y coordinate system.
     * It consists of a registered projection mnemonic prefix, i.e. <br>
     *  - UTM<br>
     *  - GAKR<br>
     *  - OSGB<br>
     *  - ITM<br>
     *  - OEBMN<br>
     *  - DMLT<br>
     *  - EPSG3857 <br> 
     * and additional projection specific parameters.<br>
     * The projection mnemonics are interpreted case-insensitive.
     * 
     * E.g. the UTM zone No. 33 in the Northern hemisphere (N) is denoted "UTM33N".<br>
     * 
     * @param ellipsoid the ellipsoid the projection is based on.
     * @param projectionMnemonic is the projectionMnemonic defines the MAP PROJECTION used to represent the Ellipsoid as a two-dimensional X-Y coordinate system, <br>
     * @throws IllegalArgumentException if the projection mnemonic is unknown
     */
	public static Projection createProjection(Ellipsoid ellipsoid, String projectionMnemonic) {

	   	  Projection projection=null;
		  short longitudeZone=0;
		  UTMHemisphereType northSouth = UTMHemisphereType.UNKNOWN_HEMISPHERE;  
		  
		  
		  // Uppercasing and trimming make matching case-insensitive. A null mnemonic throws here.
		  projectionMnemonic = projectionMnemonic.toUpperCase().trim();

		  /*
		   * do not create any projection if the specified coordinate reference system
		   * is a geographical coordinate reference system, not a projected coordinate reference system
		   */
		  if (projectionMnemonic.startsWith("GEOGRAPHICAL")) {
			  // Geographical systems yield null, so callers must handle a null projection.
			  return projection; 
		  }
		  
		  /*
		   * projection mnemonic: EPSG3857
		   */
		  if (projectionMnemonic.startsWith("EPSG3857")) {
			  projection = new MercatorProjection(ellipsoid);
			  return projection;
		  }
  
		  /*
		   * projection mnemonic: Austrian National Grid
		   */
		  if (projectionMnemonic.startsWith("OEBMN")) {
			  
			  /* OEBMNM28 ....               M28 projection */
			  if (projectionMnemonic.contains("OEBMNM28")) {
				  // Only M28, M31 and M34 are accepted, found anywhere in the mnemonic. All three
				  // use false easting 150,000/450,000/750,000, false northing -5,000,000 and scale
				  // 1.
				  GeographicalCoordinateDegMinSec ellipsoidLocalOrigin = new GeographicalCoordinateDegMinSec(new GeographicalCoordinateDegMinSecValue(10, 20, 0.0), new GeographicalCoordinateDegMinSecValue(0, 0, 0.0), 0.0);
				  projection = new TransverseMercatorProjection(ellipsoid,
						  ellipsoidLocalOrigin.getRadLongitude(),
						  ellipsoidLocalOrigin.getRadLatitude(),
						  150000.0, -5000000.0, 1.0);
			  }
			  /* OEBMNM31 ....               M31 projection */
			  else if (projectionMnemonic.contains("OEBMNM31")) {
				  GeographicalCoordinateDegMinSec ellipsoidLocalOrigin = new GeographicalCoordinateDegMinSec(new GeographicalCoordinateDegMinSecValue(13, 20, 0.0), new GeographicalCoordinateDegMinSecValue(0, 0, 0.0), 0.0);
				  projection = new TransverseMercatorProjection(ellipsoid,
						  ellipsoidLocalOrigin.getRadLongitude(),
						  ellipsoidLocalOrigin.getRadLatitude(),
						  450000.0, -5000000.0, 1.0);	  
			  }
			  /* OEBMNM34 ....               M34 projection */
			  else if (projectionMnemonic.contains("OEBMNM34")) {
				  GeographicalCoordinateDegMinSec ellipsoidLocalOrigin = new GeographicalCoordinateDegMinSec(new GeographicalCoordinateDegMinSecValue(16, 20, 0.0), new GeographicalCoordinateDegMinSecValue(0, 0, 0.0), 0.0);
				  projection = new TransverseMercatorProjection(ellipsoid, 
						  ellipsoidLocalOrigin.getRadLongitude(),
						  ellipsoidLocalOrigin.getRadLatitude(),
						  750000.0, -5000000.0, 1.0);	  
			  }
			  else {
					throw new IllegalArgumentException("unknown projection ['"+projectionMnemonic+"']");
			  }
			  return projection;
		  }

		  /*
		   * projection mnemonic: Irish Transverse Mercator
		   */
		  if (projectionMnemonic.startsWith("ITM")) {
			  // Angles are radians: -0.1396 rad is -8° and 0.9338 rad is 53.5°.
			  projection = new TransverseMercatorProjection(ellipsoid, 
					  -0.139626340159546360,
					  0.933751149816966300,
					  600000.0, 750000.0, 0.99982);
			  return projection;
		  }

		  /*
		   * projection mnemonic: British National Grid
		   */
		  if (projectionMnemonic.startsWith("OSGB")) {
			  // Angles are radians: -0.0349 rad is -2° and 0.8552 rad is 49°.
			  projection = new TransverseMercatorProjection(ellipsoid, 
					  -0.034906585039886590,
					  0.855211333477221400,
					  400000.0, -100000.0, 0.9996012717);
			  return projection;
		  }

		  /*
		   * projection mnemonic: Gauss-Krueger, optionally followed by the zone
		   */
		  if (projectionMnemonic.startsWith("GAKR")) {		  
			  // A bare "GAKR" keeps zone 0, so the zone is picked per coordinate. Short.decode
			  // reads a leading 0 as octal and accepts "0x" hex, so "GAKR010" means zone 8. A bad
			  // number throws NumberFormatException, which is an IllegalArgumentException.
			  if (projectionMnemonic.length() > 4) {
				  longitudeZone = Short.decode(projectionMnemonic.substring(4)).shortValue();
			  }
			  projection = new GaussKruegerProjection(ellipsoid, longitudeZone);
			  return projection;
		  }		  

		  /*
		   * projection mnemonic: UTM, followed by the zone and the hemisphere (N/S)
		   */
		  if (projectionMnemonic.startsWith("UTM")) {		  
			  // "UTM" itself holds no N or S, so the letter must come from the suffix. N is
			  // checked first, so a mnemonic with both is treated as north. The zone is the text
			  // between the prefix and the first letter, e.g. "UTM33N" gives 33. Anything after
			  // the letter is ignored.
			  if (projectionMnemonic.lastIndexOf('N') >= 0) {
				  northSouth = UTMHemisphereType.NORTH_HEMISPHERE;
				  longitudeZone = Short.parseShort(projectionMnemonic.substring(3, projectionMnemonic.indexOf('N', 3)));
			  } 
			  else if (projectionMnemonic.lastIndexOf('S') >= 0) {
				  northSouth = UTMHemisphereType.SOUTH_HEMISPHERE;
				  longitudeZone = Short.parseShort(projectionMnemonic.substring(3, projectionMnemonic.indexOf('S', 3)));
			  }
			  else {
				throw new IllegalArgumentException("unknown projection ['"+projectionMnemonic+"']");
			  }

			  projection = new UTMProjection(ellipsoid, longitudeZone, northSouth);  
			  return projection;
		  }
		  
		  /*
		   * projection mnemonic: DMLT
		   */
	      if (projectionMnemonic.equals("DMLT") ) {
	    	  projection = new TransverseMercatorProjection(ellipsoid, 
	    			  0.9657488527701956,
	    			  0.0,
	    			  500000.0, 0.0, 1.0);
	    	  return projection;
	      }		  
		  
		  /*
		   * when we land here, we have a problem (unknown projection)
		   */
		  throw new IllegalArgumentException("unknown projection ['"+projectionMnemonic+"']");
	}
	
	/**
     * Converts geographical coordinates into projection coordinates.
				 
	 * @param geographical
	 * @return converted projection coordinates.
	 */
	public abstract ProjectionCoordinate convertGeographical2Projection(GeographicalCoordinateDecimal geographical);
	
		
	/**
     * Converts a point in projection coordinates into a pair of geographical coordinates.
     * Note: height remains the same.
     * 
	 * @param projection
	 * @return geographical coordinates
	 */
	public abstract GeographicalCoordinateDecimal convertProjection2Geographical(ProjectionCoordinate projection);
}
