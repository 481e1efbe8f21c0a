/*
 * Purchase failure that also keeps the ticket involved. It is built from either an HTTP request
 * error or a message.
 */
package com.ixvatro.efa.ticketing.exceptions;

import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.efa.basic.Ticket;

public class PurchaseTicketException extends MobileTicketingException {
	/**
	 * Package-private with no getter in this class, so only code in this package can read it.
	 */
	Ticket ticket;
	
	public PurchaseTicketException(MDVHttpRequestError requestError, Ticket ticket){
		super(requestError);
		
		this.ticket = ticket;
	}
	
	public PurchaseTicketException(String message, Ticket ticket){
		super(message);
		
		this.ticket = ticket;
	}
}
