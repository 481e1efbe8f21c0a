/*
 * Builds a registry of named Helmert parameter sets once, when the class is loaded, by parsing
 * hard-coded brace-delimited strings, and hands them out by name. The static initializer calls
 * init, which fills the shared map, and lookups afterwards only read from it.
 */
package com.ixvatro.efa.util.coords.transformation.helmert;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.PropertyResourceBundle;

public class HelmertTransformationParameterHelper {
	static private HashMap<String,HelmertTransformationParameter> helmertTransformationParameterMap = new HashMap<String,HelmertTransformationParameter>();
	static private PropertyResourceBundle bundle;
	
	static{
		init();
	}
	
	/**
	 * Returns null for unknown names, so callers must check the result before transforming,
	 * because HelmertTransformation throws on null parameters.
	 */
	static public HelmertTransformationParameter getHelmertTransformationParameter(String Name){
		if(helmertTransformationParameterMap.containsKey(Name) )
			return helmertTransformationParameterMap.get(Name);
		else return null;
	}
	

	static private void init() {
		try{
			// Clearing first makes a repeated init replace entries rather than merge them.
			if(!helmertTransformationParameterMap.isEmpty()){
				helmertTransformationParameterMap.clear();
			}
			// Format: {type, dX, dY, dZ, rotX, rotY, rotZ, scale}, values separated by ", "
			HashMap<String,String> parameterStrings = new HashMap<String,String>();
			parameterStrings.put("BESSEL_1841_TO_WGS84_GERMANY_2", "{1, 582.0, 105.0, 414.0, -1.04, -0.35, 3.08, 9.0}");

			parameterStrings.put("BESSEL_1841_TO_WGS84_AUSTRIA_MGI_1", "{1, 575.0, 93.0, 466.0, -5.1, -1.6, -5.2, 2.5}");
			parameterStrings.put("WGS84_TO_OSGB36_GREAT_BRITAIN_1","{2, 446.448, -125.157, 542.060, 0.1502, 0.2470, 0.8421,  -20.4889}");
			parameterStrings.put("WGS84_TO_BESSEL_1841_AUSTRIA_MGI_1", "{1, 577.326, 90.129, 463.919, -5.1366, -1.4742, -5.2970, 2.4232}");

			Iterator<String> parameterIterator = parameterStrings.keySet().iterator();
			while( parameterIterator.hasNext() ){
				String parameterKey = parameterIterator.next();
				String parameterString = parameterStrings.get(parameterKey);

				// Each value starts two characters after the preceding comma, skipping the comma
				// and one space. For "{1, 582.0, ..." the brace is at 0, so the type starts at 1
				// and the second value starts at 4.
				int parameter_1_Begin = 	parameterString.indexOf('{')+1;
				int parameter_2_Begin = 	parameterString.indexOf(',',parameter_1_Begin)+2;
				int parameter_3_Begin =		parameterString.indexOf(',',parameter_2_Begin)+2;
				int parameter_4_Begin =		parameterString.indexOf(',',parameter_3_Begin)+2;
				int parameter_5_Begin =		parameterString.indexOf(',',parameter_4_Begin)+2;
				int parameter_6_Begin =		parameterString.indexOf(',',parameter_5_Begin)+2;
				int parameter_7_Begin =		parameterString.indexOf(',',parameter_6_Begin)+2;
				int parameter_8_Begin =		parameterString.indexOf(',',parameter_7_Begin)+2;
				int parameter_8_End =		parameterString.indexOf('}',parameter_8_Begin);
				
				// Each end is the next begin minus two, which is the position of the comma. The
				// type is read with Integer.parseInt, which rejects surrounding spaces, so it must
				// directly follow the brace. Double.parseDouble trims whitespace, which is why the
				// extra space before -20.4889 still parses.
				int parameter_1_End =		parameter_2_Begin-2;
				int parameter_2_End =		parameter_3_Begin-2;
				int parameter_3_End =		parameter_4_Begin-2;
				int parameter_4_End =		parameter_5_Begin-2;
				int parameter_5_End =		parameter_6_Begin-2;
				int parameter_6_End =		parameter_7_Begin-2;
				int parameter_7_End =		parameter_8_Begin-2;

				HelmertTransformationParameter helmertTransformationParameter = new HelmertTransformationParameter(
						Integer.parseInt(parameterString.substring(parameter_1_Begin,parameter_1_End)), 
						Double.parseDouble(parameterString.substring(parameter_2_Begin,parameter_2_End)),
						Double.parseDouble(parameterString.substring(parameter_3_Begin,parameter_3_End)),
						Double.parseDouble(parameterString.substring(parameter_4_Begin,parameter_4_End)),
						Double.parseDouble(parameterString.substring(parameter_5_Begin,parameter_5_End)),
						Double.parseDouble(parameterString.substring(parameter_6_Begin,parameter_6_End)),
						Double.parseDouble(parameterString.substring(parameter_7_Begin,parameter_7_End)),
						Double.parseDouble(parameterString.substring(parameter_8_Begin,parameter_8_End))
				);
				// Entries are stored one at a time, so a failure on a later string leaves the
				// earlier ones in the map. HashMap iteration order decides which entries those
				// are.
				helmertTransformationParameterMap.put(parameterKey, helmertTransformationParameter);
			}
		}catch(IllegalArgumentException ex){
			// A malformed number throws NumberFormatException, a subclass of
			// IllegalArgumentException, and lands here. A missing comma or brace instead causes a
			// substring index error, which is caught below. In both cases the loop stops and the
			// failure is only logged.
			Log.e("CoordTrans","Importing ellipsoid parameters failed.");	
		}catch (Exception ex) {
			Log.e("CoordTrans","Could not load ellpisoid parameters!");	
		}
	}
}
