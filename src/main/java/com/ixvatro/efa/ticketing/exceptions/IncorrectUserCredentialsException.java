/*
 * A MobileTicketingException subtype with only a no-argument and a message constructor, letting
 * callers catch it apart from other ticketing errors.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class IncorrectUserCredentialsException extends MobileTicketingException{
	
    public IncorrectUserCredentialsException(){
		super();
	}
	
	public IncorrectUserCredentialsException(final String message){
		super(message);
	}

}
