/*
 * Ticketing error raised for storage failures, wrapping another exception or carrying a message.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class TicketingStorageException extends MobileTicketingException {

	public TicketingStorageException(final Exception ex){
		super(ex);
	}

	public TicketingStorageException(final String message) {
		super(message);
	}

}
