package de.rendavia.mticket.model.product;

import java.util.List;

/**
 * A product that the product screen can show: its identifier, the name tickets are matched by,
 * and its layout blocks.
 */
public interface PresentableProduct {
    ProductIdentifier getProductIdentifier();

    String getTicketMatchingName();

    List<BaseLayoutBlock> getLayoutBlocks();
}
