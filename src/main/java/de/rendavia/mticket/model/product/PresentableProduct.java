package de.rendavia.mticket.model.product;

import java.util.List;

/**
 * A product that the product screen can show: its identifier, its name for ticket matching and
 * the layout blocks of its form.
 */
public interface PresentableProduct {
    ProductIdentifier getProductIdentifier();

    String getTicketMatchingName();

    List<BaseLayoutBlock> getLayoutBlocks();
}
