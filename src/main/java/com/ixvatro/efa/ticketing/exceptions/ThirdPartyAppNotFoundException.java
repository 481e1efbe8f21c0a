/*
 * A MobileTicketingException subtype with only a no-argument and a message constructor.
 */
package com.ixvatro.efa.ticketing.exceptions;

public class ThirdPartyAppNotFoundException extends MobileTicketingException{
	
    public ThirdPartyAppNotFoundException(){
		super();
	}
	
	public ThirdPartyAppNotFoundException(final String message){
		super(message);
	}

}
