/*
 * Reports a failure while loading available tickets. It can be built from an HTTP request error, a
 * message or a cause, all passed straight to MobileTicketingException, so a request error's header
 * and description become its message.
 */
package com.ixvatro.efa.ticketing.exceptions;

import com.ixvatro.common.util.MDVHttpRequestError;

public class AvailableTicketsLoadingException extends MobileTicketingException {

	public AvailableTicketsLoadingException(final MDVHttpRequestError requestError) {
		super(requestError);
	}
	

	public AvailableTicketsLoadingException(final String message) {
		super(message);
	}
	
	public AvailableTicketsLoadingException(final Throwable cause) {
		super(cause);
	}

}
