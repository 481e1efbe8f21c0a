/*
 * Serializable product record for the shop library: product identifier, tariff zones, start, via
 * and destination stops, start of validity, quantity, price and currency. RendaViaProductData
 * extends it. The RendaViaLocation stops are serialized with it, but without their transient geo
 * locations.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The product of a ticket in the shop library's simple form: product, zones, stops and start
 * of validity.
 */
public class RendaViaSimpleProductData implements Serializable {

	private String tmsProductIdentifier;
	/**
	 * Null until set. The setter keeps the caller's list itself, so later changes the caller makes
	 * to that list show up here.
	 */
	private List<String> tmsTariffZoneIdentifiers;
	private RendaViaLocation tmsStartLocation;
	private RendaViaLocation tmsViaLocation;
	private RendaViaLocation tmsDestinationLocation;
	/**
	 * Date is mutable, and the getter and setter pass the same instance along, so a change to it
	 * elsewhere changes this product's validity start.
	 */
	private Date tmsValidityBegin;
	/**
	 * Starts at 1 instead of the int default 0.
	 */
	private int tmsQuantity = 1;
	/**
	 * BigDecimal keeps the amount exact in decimal. tmsCurrency names the currency it is in.
	 */
	private BigDecimal tmsPrice;
	private String tmsCurrency;

	public String getTMSProductIdentifier() {
		return tmsProductIdentifier;
	}

	public void setTMSProductIdentifier(String tmsProductIdentifier) {
		this.tmsProductIdentifier = tmsProductIdentifier;
	}

	/** The simple form names its product by the identifier set as product identifier. */
	public String getTMSIdentifier() {
		return tmsProductIdentifier;
	}

	public int getTMSQuantity() {
		return tmsQuantity;
	}

	public BigDecimal getTMSPrice() {
		return tmsPrice;
	}

	public String getTMSCurrency() {
		return tmsCurrency;
	}

	public List<String> getTMSTariffZoneIdentifiers() {
		return tmsTariffZoneIdentifiers;
	}

	public void setTMSTariffZoneIdentifiers(List<String> tmsTariffZoneIdentifiers) {
		this.tmsTariffZoneIdentifiers = tmsTariffZoneIdentifiers;
	}

	public RendaViaLocation getTmsStartLocation() {
		return tmsStartLocation;
	}

	public void setTMSStartLocation(RendaViaLocation tmsStartLocation) {
		this.tmsStartLocation = tmsStartLocation;
	}

	public RendaViaLocation getTmsViaLocations() {
		return tmsViaLocation;
	}

	public RendaViaLocation getTmsDestinationLocation() {
		return tmsDestinationLocation;
	}

	public void setTMSDestinationLocation(RendaViaLocation tmsDestinationLocation) {
		this.tmsDestinationLocation = tmsDestinationLocation;
	}

	public Date getTMSValidityBegin() {
		return tmsValidityBegin;
	}

	public void setTMSValidityBegin(Date tmsValidityBegin) {
		this.tmsValidityBegin = tmsValidityBegin;
	}
}
