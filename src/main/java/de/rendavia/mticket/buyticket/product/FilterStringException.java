/*
 * Unchecked exception with only a message, thrown when filter-string product handling fails.
 */
package de.rendavia.mticket.buyticket.product;

public class FilterStringException extends RuntimeException {

    public FilterStringException(String detailMessage) {
        super(detailMessage);
    }
}
