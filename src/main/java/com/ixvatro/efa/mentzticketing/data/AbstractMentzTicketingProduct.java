/*
 * Holds the fields common to the child and parent product classes: SKU, name, two descriptions, a
 * price and two lists of custom options. A subclass passes every value through this constructor,
 * and the getters then expose them read-only.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public abstract class AbstractMentzTicketingProduct implements Serializable {

	private final String sku;
	private final String name;
	private final String shortDescription;
	private final String description;
	private final float price;
	private final List<MentzTicketingCustomOption> optionalCustomOptions, requiredCustomOptions;

	public AbstractMentzTicketingProduct(String sku, String name, String shortDescription, String description, float price, List<MentzTicketingCustomOption> optionalCustomOptions, List<MentzTicketingCustomOption> requiredCustomOptions) {
		this.sku = sku;
		this.name = name;
		this.shortDescription = shortDescription;
		this.description = description;
		this.price = price;
		// Unmodifiable views stop getter callers from adding or removing options. They are views,
		// not copies, so changes made through the caller's own list still show. A null list makes
		// the constructor throw NullPointerException.
		this.optionalCustomOptions = Collections.unmodifiableList(optionalCustomOptions);
		this.requiredCustomOptions = Collections.unmodifiableList(requiredCustomOptions);
	}

	public List<MentzTicketingCustomOption> getOptionalCustomOptions() {
		return optionalCustomOptions;
	}

	public List<MentzTicketingCustomOption> getRequiredCustomOptions() {
		return requiredCustomOptions;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public float getPrice() {
		return price;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getSku() {
		return sku;
	}

}
