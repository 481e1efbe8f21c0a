/*
 * Reports a failure while loading purchased tickets, built from a message or a cause.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class PurchasedTicketsLoadingException extends MobileTicketingException {

	public PurchasedTicketsLoadingException(final String message) {
		super(message);
	}
	
	public PurchasedTicketsLoadingException(final Throwable cause) {
		super(cause);
	}
	
	/**
	 * TicketingStorageException arguments pick this overload, but it behaves the same as the
	 * Throwable constructor.
	 */
	public PurchasedTicketsLoadingException(final TicketingStorageException e) {
		super(e);
	}
}
