/*
 * Transforms a geocentric X/Y/Z coordinate between datums with a seven-parameter Helmert
 * transformation: three translations, three rotations given in arc-seconds and a scale given in
 * parts per million. The public entry point picks one of two formula variants by the parameter
 * type. The inverse entry point first builds negated parameters through
 * HelmertTransformationParameter and then runs the same dispatch. Each call returns a new
 * coordinate object and leaves the input unchanged.
 */
package com.ixvatro.efa.util.coords.transformation.helmert;

import com.ixvatro.efa.util.coords.GeocentricCoordinate;

public class HelmertTransformation {
	public static GeocentricCoordinate helmertTransformation(
			GeocentricCoordinate geoinput,
			HelmertTransformationParameter helmertParams) throws NullPointerException{
		// A null parameter set fails at once, while a null coordinate only fails later, inside the
		// chosen variant or the copy.
		if (helmertParams == null) throw new NullPointerException();
		if (helmertParams.getType() == 1) {
			return helmertTransformation1(geoinput, helmertParams);
		} else if (helmertParams.getType() == 2) {
			return helmertTransformation2(geoinput, helmertParams);
		} else {
			// Any type other than 1 or 2, including the default 0, yields an unchanged copy of the
			// input.
			GeocentricCoordinate geooutput = new GeocentricCoordinate();
			geooutput.setX(geoinput.getX());
			geooutput.setY(geoinput.getY());
			geooutput.setZ(geoinput.getZ());
			return geooutput;
		}
	}

	private static GeocentricCoordinate helmertTransformation1(
			GeocentricCoordinate geoinput, HelmertTransformationParameter helmertParams) {
		double Rx,Ry,Rz,s;
		// Arc-seconds to radians: a value of 3.08 gives 3.08 / 3600 * pi / 180, about 1.49e-5 rad.
		Rx=helmertParams.getRotX() / 3600 * (Math.PI / 180);
		Ry=helmertParams.getRotY() / 3600 * (Math.PI / 180);
		Rz=helmertParams.getRotZ() / 3600 * (Math.PI / 180);
		// Parts per million to a factor: a scale of 9.0 gives 1.000009.
		s=(helmertParams.getScale()*1e-6)+1;
		GeocentricCoordinate geooutput = new GeocentricCoordinate();
		// Type 1 rotates first and then multiplies the whole rotated vector by s, and its rotation
		// terms carry the opposite signs to type 2.
		geooutput.setX(helmertParams.getDX()+((geoinput.getX()+(geoinput.getY()*Rz)+(geoinput.getZ()*-Ry))*s));
		geooutput.setY(helmertParams.getDY()+(((-Rz*geoinput.getX())+geoinput.getY()+(geoinput.getZ()*Rx))*s));
		geooutput.setZ(helmertParams.getDZ()+((geoinput.getX()*Ry)+(geoinput.getY()*-Rx)+geoinput.getZ())*s);
		return geooutput;		
	}
	
	private static GeocentricCoordinate helmertTransformation2(
			GeocentricCoordinate geoinput, HelmertTransformationParameter helmertParams) {
		double Rx,Ry,Rz,s;
		Rx=helmertParams.getRotX() / 3600 * (Math.PI / 180);
		Ry=helmertParams.getRotY() / 3600 * (Math.PI / 180);
		Rz=helmertParams.getRotZ() / 3600 * (Math.PI / 180);
		s=(helmertParams.getScale()*1e-6)+1;
		GeocentricCoordinate geooutput = new GeocentricCoordinate();
		// Type 2 applies s only to the diagonal terms, so the small rotation terms are not scaled.
		geooutput.setX(helmertParams.getDX()+(s*geoinput.getX())-(geoinput.getY()*Rz)+(geoinput.getZ()*Ry));
		geooutput.setY(helmertParams.getDY()+(Rz*geoinput.getX())+(s*geoinput.getY())-(geoinput.getZ()*Rx));
		geooutput.setZ(helmertParams.getDZ()-(Ry*geoinput.getX())+(geoinput.getY()*Rx)+(s*geoinput.getZ()));
		return geooutput;		
	}
	public static GeocentricCoordinate inverseHelmertTransformation(
			GeocentricCoordinate geoinput,
			HelmertTransformationParameter helmertParams) throws NullPointerException{
		if (helmertParams == null) throw new NullPointerException();
		HelmertTransformationParameter inverseParams = HelmertTransformationParameter.getInverseHelmertTransformationParameter(helmertParams);
		return helmertTransformation(geoinput, inverseParams);
	}
}
