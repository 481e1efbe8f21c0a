package de.rendavia.mticket.model.product;

/**
 * Something that names a product of an external service by reference, path and service.
 */
public interface ExternalProductIdentification {
    String getProductRef();

    String getProductPath();

    String getProductService();

    boolean isExternalProduct();
}
