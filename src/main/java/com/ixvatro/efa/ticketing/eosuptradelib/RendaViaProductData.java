/*
 * Extends the simple product data with identifiers for tariff level, product owner, comfort level
 * and customer type. It also exposes the inherited start, via and destination stops under shorter
 * getter names.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

/**
 * The product of a ticket in the shop library's full form: the simple form plus the tariff
 * level.
 */
public class RendaViaProductData extends RendaViaSimpleProductData {

	private String tmsTariffLevelIdentifier;
	private String tmsProductOwnerIdentifier;
	private String tmsComfortLevelIdentifier;
	private String tmsCustomerTypeIdentifier;

	public String getTMSProductOwnerIdentifier() {
		return tmsProductOwnerIdentifier;
	}

	public String getTMSComfortLevelIdentifier() {
		return tmsComfortLevelIdentifier;
	}

	public String getTMSCustomerTypeIdentifier() {
		return tmsCustomerTypeIdentifier;
	}

	public String getTMSTariffLevelIdentifier() {
		return tmsTariffLevelIdentifier;
	}

	public void setTMSTariffLevelIdentifier(String tmsTariffLevelIdentifier) {
		this.tmsTariffLevelIdentifier = tmsTariffLevelIdentifier;
	}

	public RendaViaLocation getStartLocation() {
		return getTmsStartLocation();
	}

	/**
	 * The parent's getter has a plural name but returns one RendaViaLocation, not a list.
	 */
	public RendaViaLocation getViaLocation() {
		return getTmsViaLocations();
	}

	public RendaViaLocation getDestinationLocation() {
		return getTmsDestinationLocation();
	}
}
