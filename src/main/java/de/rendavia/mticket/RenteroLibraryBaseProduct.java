package de.rendavia.mticket;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * What the product screen compares of a product the host handed in, full or simple: the price it
 * showed and its currency.
 */
public interface RenteroLibraryBaseProduct {

    BigDecimal getPrice();

    Currency getCurrency();

    default boolean hasPrice() {
        return getPrice() != null;
    }

    default boolean hasCurrency() {
        return getCurrency() != null;
    }
}
