/*
 * Carries one progress report of a ticket purchase: a state code plus, depending on the state, the
 * ticket just bought, the list of purchased tickets or an exception. Fields other than state start
 * null and are set only by the setters or the second constructor.
 */
package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

public class TicketPurchaseProgressUpdateArgs {

	/**
	 * State codes returned by getState; setState accepts any int, not only these three.
	 */
	public final static int PURCHASE_STARTED = 0;
	public final static int PURCHASE_FINISHED = 1;
	public final static int PURCHASED_A_TICKET = 2;
	int state;
	private MobileTicketingException exception;
	Ticket purchasedTicket;
	List<Ticket> purchasedTickets;
	
	public TicketPurchaseProgressUpdateArgs(int state) {
		this.state = state;
	}
	
	public TicketPurchaseProgressUpdateArgs(int state, List<Ticket> purchasedTickets) {
		this.state = state;
		this.purchasedTickets = purchasedTickets;
	}

	public MobileTicketingException getException() {
		return exception;
	}

	public Ticket getPurchasedTicket() {
		return purchasedTicket;
	}

	public List<Ticket> getPurchasedTickets() {
		return purchasedTickets;
	}

	public int getState() {
		return state;
	}

	public void setException(MobileTicketingException exception) {
		this.exception = exception;
	}

	public void setPurchasedTicket(Ticket purchasedTicket) {
		this.purchasedTicket = purchasedTicket;
	}

	public void setPurchasedTickets(List<Ticket> purchasedTickets) {
		this.purchasedTickets = purchasedTickets;
	}

	public void setState(int state) {
		this.state = state;
	}

	
}
