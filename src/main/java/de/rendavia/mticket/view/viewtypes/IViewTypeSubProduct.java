package de.rendavia.mticket.view.viewtypes;

import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * A field that stands for a sub product of the product.
 */
public interface IViewTypeSubProduct {
    ProductIdentifier getChosenProductIdentifier();
}
