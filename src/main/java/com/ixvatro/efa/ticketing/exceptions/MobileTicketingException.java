/*
 * Base checked exception for ticketing errors. It can optionally carry an MDVHttpRequestError
 * whose header and description replace the ordinary message.
 */
package com.ixvatro.efa.ticketing.exceptions;

import com.ixvatro.common.util.MDVHttpRequestError;

public class MobileTicketingException extends Exception {

	/**
	 * Set only by the request-error constructor and null otherwise.
	 */
	MDVHttpRequestError requestError;

	public MobileTicketingException(){
		super();
	}

	public MobileTicketingException(final MDVHttpRequestError requestError){
		// No message or cause is passed to Exception here, so getMessage depends on requestError
		// for its text.
		super();
		
		this.requestError = requestError;
	}
	
	public MobileTicketingException(final String message) {
		super(message);
	}
	
	public MobileTicketingException(final Throwable cause) {
		super(cause);
	}

	public MobileTicketingException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	@Override
	public String getMessage(){
		// For example, header "Error" and description "Timeout" give "Error\nTimeout". A null
		// request error falls back to the superclass message, which is null for that constructor.
		if(this.requestError != null){
			return requestError.getHeader() + "\n" 
					+ requestError.getDescription();
		}
		
		return super.getMessage();
	}
}
