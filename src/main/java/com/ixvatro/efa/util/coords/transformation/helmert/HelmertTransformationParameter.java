/*
 * Holds the seven Helmert parameters plus a type code that HelmertTransformation uses to choose
 * its formula variant, and builds the matching inverse parameter set.
 */
package com.ixvatro.efa.util.coords.transformation.helmert;

public class HelmertTransformationParameter {
	/**
	 * Negates the translations and rotations and inverts the scale as a factor: 9.0 ppm gives (1 /
	 * 1.000009 - 1) * 1e6, about -8.99992 ppm. The type is kept, so the inverse runs through the
	 * same variant.
	 */
	public static HelmertTransformationParameter getInverseHelmertTransformationParameter(HelmertTransformationParameter helmertParam){
		return new HelmertTransformationParameter(
				helmertParam.getType(),
				-helmertParam.getDX(),
				-helmertParam.getDY(),
				-helmertParam.getDZ(),
				-helmertParam.getRotX(),
				-helmertParam.getRotY(),
				-helmertParam.getRotZ(),
				(1/((helmertParam.getScale()/1e6)+1)-1)*1e6);
	}
	private int type;
	private double dX,dY,dZ,rotX,rotY,rotZ,scale;

	/**
	 * Type 0 with all values zero makes HelmertTransformation return an unchanged copy.
	 */
	public HelmertTransformationParameter(){
		type=0;
		dX=0;
		dY=0;
		dZ=0;
		rotX=0;
		rotY=0;
		rotZ=0;
		scale=0;
	}
	
	public HelmertTransformationParameter(
			int type, 
			double dX, double dY, double dZ,
			double rotX, double rotY, double rotZ,
			double scale
			){
		this.type=type;
		this.dX=dX;
		this.dY=dY;
		this.dZ=dZ;
		this.rotX=rotX;
		this.rotY=rotY;
		this.rotZ=rotZ;
		this.scale=scale;
	}
	public double getDX() {
		return dX;
	}
	public double getDY() {
		return dY;
	}
	public double getDZ() {
		return dZ;
	}
	public double getRotX() {
		return rotX;
	}
	public double getRotY() {
		return rotY;
	}
	public double getRotZ() {
		return rotZ;
	}
	public double getScale() {
		return scale;
	}
	public int getType() {
		return type;
	}
	public void setDX(int x) {
		dX=x;
	}
	public void setDY(int y) {
		dY=y;
	}
	public void setDZ(int z) {
		dZ=z;
	}
	public void setRotX(int x) {
		rotX=x;
	}
	public void setRotY(int y) {
		rotY=y;
	}
	public void setRotZ(int z) {
		rotZ=z;
	}
	public void setScale(int s) {
		scale=s;
	}
	public void setType(int type) {
		this.type = type;
	}
	
}
