/*
 * Holds per-ticket data for the RendaVia backend: the current productData and simpleProductData
 * objects, plus deprecated flat fields (name, comfort identifier, validity start, tariff level,
 * origin stop, zones) with plain getters and setters. Only setOriginStop transforms its input
 * before storing it.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ticketing.TicketExtension;

import java.util.ArrayList;
import java.util.List;

public class RendaViaLibTicketExtension extends TicketExtension {
	@Deprecated
	protected String eosName;
	@Deprecated
	protected String comfortIdentifier;
	@Deprecated
	protected long startValidity;
	@Deprecated
	protected String tariffLevel;

	@Deprecated
	protected String originStopId;

	@Deprecated
	protected String originStopName;

	protected RendaViaProductData productData;

	protected RendaViaSimpleProductData simpleProductData;

	@Deprecated
	protected List<String> zones = new ArrayList<String>();

	public RendaViaLibTicketExtension() {
	}

	
	public RendaViaSimpleProductData getSimpleProductData() {
		return simpleProductData;
	}

	@Deprecated
	public String getComfortIdentifier() {
		return comfortIdentifier;
	}

	@Deprecated
	public String getEOSName() {
		return eosName;
	}

	@Deprecated
	public String getOriginStopId() {
		return originStopId;
	}

	@Deprecated
	public String getOriginStopName() {
		return originStopName;
	}
	
	public RendaViaProductData getProductData(){
		return productData;
	}

	@Deprecated
	public long getStartValidity() {
		return startValidity;
	}

	@Deprecated
	public String getTariffLevel() {
		return tariffLevel;
	}

	@Deprecated
	public List<String> getZones() {
		return zones;
	}
	
	@Deprecated
	public void setComfortIdentifier(String comfortIdentifier) {
		this.comfortIdentifier = comfortIdentifier;
	}
	@Deprecated
	public void setEOSName(String eosName) {
		this.eosName = eosName;
	}
	
	public void setSimpleProductData(RendaViaSimpleProductData simpleProductData) {
		this.simpleProductData = simpleProductData;
	}
	/**
	 * A null origin leaves both stop fields unchanged.
	 */
	@Deprecated
	public void setOriginStop(Odv origin) {
		if (origin != null){
			String stopId = origin.getID();
			// A non-numeric stop id throws NumberFormatException here, before either field is
			// written.
			int iStopId = Integer.parseInt(stopId);
			// Ids strictly between 1000000 and 2000000 lose the 1000000 offset, so "1004321"
			// becomes "4321". The bounds 1000000 and 2000000 themselves stay unchanged.
			if (iStopId > 1000000 && iStopId < 2000000){
				iStopId = iStopId - 1000000;
			}
			
			originStopId = String.valueOf(iStopId);
			// The stored name leaves out the platform part.
			originStopName = origin.getNameWithoutPlatform();
		}
	}
	
	public void setProductData(RendaViaProductData productData){
		this.productData = productData;
	}
	@Deprecated
	public void setStartValidity(long startValidity) {
		this.startValidity = startValidity;
	}
	@Deprecated
	public void setTariffLevel(String tariffLevel) {
		this.tariffLevel = tariffLevel;
	}
	@Deprecated
	public void setZones(List<String> zones) {
		this.zones = zones;
	}
}
