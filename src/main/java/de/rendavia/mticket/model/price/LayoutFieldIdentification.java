package de.rendavia.mticket.model.price;

import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * Names a field of a layout: the product it belongs to, its request block and its name.
 */
public interface LayoutFieldIdentification {
    ProductIdentifier getProductIdentifier();

    String getRequestBlock();

    String getFieldName();
}
