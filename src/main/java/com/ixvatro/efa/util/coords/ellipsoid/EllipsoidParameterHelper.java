/*
 * Holds a static, name-keyed table of ellipsoid parameters that is built once when the class
 * loads. A fixed set of "{radius, inverse flattening}" strings is parsed into EllipsoidParameter
 * objects, and later lookups only read from that table.
 */
package com.ixvatro.efa.util.coords.ellipsoid;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EllipsoidParameterHelper {

	private static HashMap<String, EllipsoidParameter> ellipsoidParameterMap = new HashMap<String, EllipsoidParameter>();
	
	
	/**
	 * Returns null for any name not in the table, including every name when loading failed before
	 * that entry.
	 */
	public static EllipsoidParameter getEllpipsoidParameter(String ellipsoidParameterName) {
		
		if (ellipsoidParameterMap.containsKey(ellipsoidParameterName)) {
			return ellipsoidParameterMap.get(ellipsoidParameterName);
		}
		else {
			return null;
		}
	}
	
	
	static {
		// The map's field initializer comes before this block in source order, so the map already
		// exists when init fills it.
		init();
	}
	
	
	private static void init(){
		try {
			HashMap<String,String> parameters = getParameters();
			if (!ellipsoidParameterMap.isEmpty()) {
				ellipsoidParameterMap.clear();
			}
		
			for(Map.Entry<String, String> parameter : parameters.entrySet()) {
				String name = parameter.getKey();
				String parameterStr = parameter.getValue();
				// The radius is the text between '{' and the comma; for "{6377563.396,
				// 299.3249753}" that is "6377563.396".
				double equatorialRadius = Double.valueOf(parameterStr.substring(1 + parameterStr.indexOf('{'), parameterStr.indexOf(',')));
				double inverseFlattening = 0;
				// Starts two characters past the comma to skip the comma and one space, so the
				// string needs exactly one space there; here it yields "299.3249753".
				String inverseFlatteningStr = parameterStr.substring(2 + parameterStr.indexOf(','), parameterStr.indexOf('}'));
				if (inverseFlatteningStr.equals("MAX_VALUE")) {
					// The largest double as inverse flattening makes the flattening practically
					// zero.
					inverseFlattening = Double.MAX_VALUE;
				} else {
					inverseFlattening = Double.valueOf(inverseFlatteningStr);
				}
				EllipsoidParameter ellipsoidParameter = new EllipsoidParameter(equatorialRadius, inverseFlattening);
				ellipsoidParameterMap.put(name, ellipsoidParameter);
			}
		
		} catch (IllegalArgumentException iae) {
			// A malformed number throws NumberFormatException, which is an
			// IllegalArgumentException and lands here; entries parsed before it stay in the map.
			Log.e("CoordTrans", "Importing ellipsoid parameters failed.");
		} catch (Exception ex) {
			Log.e("CoordTrans", "Could not load ellpisoid parameters!");
		}
	}


	private static HashMap<String, String> getParameters() {

		HashMap<String, String> ellipsoidNameParameterMap = new HashMap<String, String>();

		ellipsoidNameParameterMap.put("AIRY_1830_GREAT_BRITAIN","{6377563.396, 299.3249753}");
		ellipsoidNameParameterMap.put("BESSEL_1841","{6377397.155, 299.15281285}");
		ellipsoidNameParameterMap.put("GRS_80","{6378137.0, 298.257222101}");
		ellipsoidNameParameterMap.put("WGS_1984","{6378137.0, 298.257223563}");
		ellipsoidNameParameterMap.put("WGS_1984_TO_EPSG3757","{6378137.0, MAX_VALUE}");

		return ellipsoidNameParameterMap;
	}
}
