/*
 * Groups a product with its child variants, category, credit info, configurable options and a
 * descriptor per configurable option. Every field is set once in the constructor. The lists are
 * wrapped read-only, and the descriptor map may be null. Children are not linked back here; their
 * parent reference has to be set through the child's setter.
 */
package com.ixvatro.efa.mentzticketing.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MentzTicketingParentProduct extends AbstractMentzTicketingProduct {

    private final List<MentzTicketingChildProduct> childProducts;
	private final String type;
    private final MentzTicketingProductCategory category;
	private final MentzTicketingCreditProductInfo creditProductInfo;
	private final List<MentzTicketingConfigurableOption> configurableOptions;
    private final Map<MentzTicketingConfigurableOption, MentzTicketingDescriptor> descriptors;

	/**
	 * The type is the second argument, placed before name, so the argument order differs from the
	 * base constructor's.
	 */
	public MentzTicketingParentProduct(String sku, String type, String name, String shortDescription, String description, float price, List<MentzTicketingCustomOption> optionalCustomOptions, List<MentzTicketingCustomOption> requiredCustomOptions, List<MentzTicketingConfigurableOption> configurableOptions, Map<MentzTicketingConfigurableOption, MentzTicketingDescriptor> descriptors, MentzTicketingProductCategory category, List<MentzTicketingChildProduct> childProducts, MentzTicketingCreditProductInfo creditProductInfo){
		super(sku, name, shortDescription, description, price, optionalCustomOptions, requiredCustomOptions);
		this.type = type;
		this.creditProductInfo = creditProductInfo;
		this.category = category;
		// The list is a read-only view of the caller's list, so later changes to that list show
		// through. A null list throws NullPointerException.
		this.childProducts = Collections.unmodifiableList(childProducts);
		this.configurableOptions = Collections.unmodifiableList(configurableOptions);
		// Unlike the other collections, a null descriptor map is accepted and kept as null, so
		// callers of getDescriptors must check for null.
		if (descriptors != null) this.descriptors = Collections.unmodifiableMap(descriptors);
		else this.descriptors = null;
	}
	public List<MentzTicketingConfigurableOption> getConfigurableOptions() {
		return configurableOptions;
	}
	public List<MentzTicketingChildProduct> getChildProducts() {
		return childProducts;
	}
	public MentzTicketingProductCategory getCategory() {
		return category;
	}
	public MentzTicketingCreditProductInfo getCreditProductInfo() {
		return creditProductInfo;
	}
    public Map<MentzTicketingConfigurableOption, MentzTicketingDescriptor> getDescriptors() {
        return descriptors;
    }

    public String getType() {return type;}

	@Override
	public String toString() {
		// Reads the category's name, so this throws NullPointerException for a product built
		// without a category.
		return "MentzTicketingParentProduct(name=" + this.getName() + "; (category=" + this.getCategory().getName() + "; )";
	}
}
