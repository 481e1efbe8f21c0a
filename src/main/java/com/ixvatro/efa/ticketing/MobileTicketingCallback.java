/*
 * Receives results from a ticketing backend. Every method has an empty default body, so a subclass
 * overrides only the events it handles, such as the verification result that
 * MobileTicketing.ticketOptionsAreValid reports.
 */
package com.ixvatro.efa.ticketing;

import android.content.Intent;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

public abstract class MobileTicketingCallback {
	
	public void ticketOptionsVerified(Ticket ticket, Boolean verified, String errorMessage) {}

	public void startIntent(Intent intent) {};
	
	public void availableTicketsLoaded(List<Ticket> tickets) {};
	
	@Deprecated
	public void purchasedTicketsLoaded(List<Ticket> tickets) {};
	
	public void ticketPurchased(Ticket ticket) {};
	
	public void purchasedTicketDeleted(Ticket ticket) {};
	
	public void exceptionThrown(final MobileTicketingException exception) {};
	
}
