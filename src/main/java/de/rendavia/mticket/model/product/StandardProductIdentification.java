package de.rendavia.mticket.model.product;

/**
 * Something that names a product of the shop's own catalogue.
 */
public interface StandardProductIdentification {
    ProductIdentifier getProductIdentifier();
}
