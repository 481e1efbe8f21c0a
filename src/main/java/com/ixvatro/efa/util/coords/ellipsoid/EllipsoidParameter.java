/*
 * Mutable value pair that Ellipsoid reads on every computation to derive flattening, polar radius
 * and eccentricities.
 */
package com.ixvatro.efa.util.coords.ellipsoid;

/**
 * Holds the semi-major axis and the inverse flattening.
 */
public class EllipsoidParameter {
	
	private  double equatorialRadiusA ;
	private double inverseFlattening ;
	
	/**
	 * Both values start at 0.0 and must be set before an Ellipsoid uses this object.
	 */
	public EllipsoidParameter() {
		super();
		this.equatorialRadiusA = 0.0 ;
		this.inverseFlattening = 0.0 ;
	}
	
	
	public EllipsoidParameter(double equatorialRadiusA, double inverseFlattening) {
		super();
		this.equatorialRadiusA = equatorialRadiusA;
		this.inverseFlattening = inverseFlattening;
	}
	
	/**
	 * Compares both fields with exact != on doubles, so 0.0 and -0.0 count as equal and NaN never
	 * matches. It takes an EllipsoidParameter rather than Object.
	 */
	public boolean equals( EllipsoidParameter other) {
		if( equatorialRadiusA != other.equatorialRadiusA ) {
			return false ;
		}
		else if( inverseFlattening != other.inverseFlattening ) {
			return false ;
		}
		return true ;
	}
	
	public double getEquatorialRadiusA() {
		return equatorialRadiusA;
	}
	
	public double getInverseFlattening() {
		return inverseFlattening;
	}

	public void setEquatorialRadiusA(double equatorialRadiusA) {
		this.equatorialRadiusA = equatorialRadiusA;
	}

	public void setInverseFlattening(double inverseFlattening) {
		this.inverseFlattening = inverseFlattening;
	}
	

}
