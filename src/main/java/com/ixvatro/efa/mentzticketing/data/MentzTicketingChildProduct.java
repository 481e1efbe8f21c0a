/*
 * Describes one concrete ticket variant. On top of the shared product fields it holds configurable
 * options keyed by string, validity settings for weekdays and weekends, tax info and a credit
 * count. Identity depends on the SKU alone, so equals and hashCode treat two instances with the
 * same SKU as one product. The link to the parent is the only mutable field. It is set after
 * construction through setParentProduct, so getParentProduct returns null until someone calls it.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MentzTicketingChildProduct extends AbstractMentzTicketingProduct {

	private final Map<String, MentzTicketingConfigurableOption> configurableOptions;
    private final String fixedValidFrom, fixedValidFromWeekend, taxInfo;
    private final int validityMinutes, validityMinutesWeekend, numCredits;
	private MentzTicketingParentProduct parentProduct;

	public MentzTicketingChildProduct(String sku, String name, String shortDescription, String description, float price, List<MentzTicketingCustomOption> optionalCustomOptions, List<MentzTicketingCustomOption> requiredCustomOptions, Map<String, MentzTicketingConfigurableOption> configurableOptions, String fixedValidFrom, String fixedValidFromWeekend, String taxInfo, int validityMinutes, int validityMinutesWeekend, int numCredits) {
		super(sku, name, shortDescription, description, price, optionalCustomOptions, requiredCustomOptions);
		// A null map throws NullPointerException here. The stored view still reflects later
		// changes to the caller's map.
		this.configurableOptions = Collections.unmodifiableMap(configurableOptions);
		this.fixedValidFrom = fixedValidFrom;
		this.fixedValidFromWeekend = fixedValidFromWeekend;
		this.taxInfo = taxInfo;
		this.validityMinutes = validityMinutes;
		this.validityMinutesWeekend = validityMinutesWeekend;
		this.numCredits = numCredits;
	}
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof MentzTicketingChildProduct)) return false;
		MentzTicketingChildProduct other = (MentzTicketingChildProduct)o;
		// Only the SKU is compared; options, prices and validity are ignored. A null SKU on this
		// object throws NullPointerException.
		return (this.getSku().equals(other.getSku()));

	}
	@Override
	public int hashCode() {
		// Depends only on the SKU, so it agrees with equals. For example, a SKU whose hash is 2
		// gives 2*31+31 = 93.
		return this.getSku().hashCode() * 31 + 31;
	}


	/**
	 * Returns null when no option is stored under the key.
	 */
	public MentzTicketingConfigurableOption getConfigurableOption(String key) {
		return configurableOptions.get(key);
	}

	public Map<String, MentzTicketingConfigurableOption> getConfigurableOptions() {
		return configurableOptions;
	}

	public boolean hasConfigurableOption(String key) {
		// A null key is answered false here rather than passed to containsKey, which can throw for
		// maps that reject null keys.
		if (key == null) return false;
		return configurableOptions.containsKey(key);
	}

	@Override
	public String toString() {
		return "MentzTicketingChildProduct(name=" + this.getName() + "; (sku=" + this.getSku() + "; )";
	}
	public String getFixedValidFrom() {
		return fixedValidFrom;
	}
	public String getFixedValidFromWeekend() {
		return fixedValidFromWeekend;
	}
	public MentzTicketingParentProduct getParentProduct() {
		return parentProduct;
	}
	public int getNumCredits() {
		return numCredits;
	}
	public String getTaxInfo() {
		return taxInfo;
	}
	public int getValidityMinutes() {
		return validityMinutes;
	}
	public int getValidityMinutesWeekend() {
		return validityMinutesWeekend;
	}
	/**
	 * The parent constructor does not call this, so whoever builds the parent and its children
	 * must link each child explicitly.
	 */
	public void setParentProduct(MentzTicketingParentProduct parentProduct) {
		this.parentProduct = parentProduct;
	}

}
