package com.ixvatro.efa.ticketing;

import android.content.Context;

import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Base for ticketing backends. Only initStorageBackend and getTickets must be implemented; every
 * other method is a default that subclasses may override.
 */
public abstract class MobileTicketing {
	
	protected List<Ticket> availableTickets;
	
	public MobileTicketing() {
		// The list is synchronized, so single calls are safe across threads. Iterating still needs
		// a lock on the list itself.
		availableTickets = Collections.synchronizedList(new LinkedList<Ticket>());
	}
	
	public abstract void initStorageBackend(TicketingStorageManager caller) throws TicketingStorageException;
	
	public abstract List<Ticket> getTickets(Context context);
	
	public void teardown() {};

	/**
	 * Returns the list of user selectable options for the ticket.
	 * @param ticket
	 * @return A list of TicketActions that relate to this ticket.
	 */
	public List<ITicketingManager.TicketActions> getTicketActions(Ticket ticket) {
		return new ArrayList<ITicketingManager.TicketActions>();
	}

	/**
	 * Load any affiliated data for the tickets.
	 * @param callback
	 */
	public void loadPurchasedTickets(final TicketingManager.PurchasedTicketsSharedResult callback) throws MobileTicketingException {}

	/**
	 * By default every ticket's options count as verified. The callback is invoked at once on the
	 * calling thread, with no error message.
	 */
	public void ticketOptionsAreValid(final Ticket ticket, final MobileTicketingCallback callback) {
		callback.ticketOptionsVerified(ticket, true, null);
	}
	
	/**
	 * Load any available tickets that match the options provided in the ticket.
	 * @param trip
	 * @param context
	 * @param callback
	 */
	public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult callback) {}
	
	/**
	 * Checks to see if an available ticket is in the current list of purchased tickets and returns a 
	 * reference (or null) depending on its existence.
	 * @param ticket
	 * @return
	 */
	public Ticket findTicket(Ticket ticket) {
		// The default finds nothing, so every ticket is treated as not purchased.
		return null;
	};
	
	public void purchaseTicket(final Ticket ticket, final MobileTicketingCallback callback) {};
	
	public void deletePurchasedTicket(Ticket ticket) throws MobileTicketingException {};
	
	/**
	 * The default is true; most of the other boolean hooks here default to false.
	 */
	public boolean genericAvailableTicketsPresent() {
		return true;
	}
	
	public void setLocale(Locale locale) {};
	
	public void updateTicketProperties(Ticket ticket, Trip trip) { }
	
	public String getName() {
		// Each subclass gets a distinct name from its class unless it overrides this.
		return this.getClass().getSimpleName();
	}
	
	public boolean displayTicketAfterPurchase() {
		return false;
	}
	
	public boolean singleTicketPurchaseOnly() {
		return false;
	}
	
	public void updateTicketOptions(Ticket ticket) {}
	
	public boolean ticketOptionActive(Ticket ticket, TicketOption option) { return true; };
	
	public boolean userIsAuthenticated() {
		return false;
	}

	public boolean areTrafficNetworksSet() {
		return false;
	}
	
	public boolean purchaseRequiresAdditionalOptions(Ticket ticket) {
		return false;
	}
	
	/**
	 * Load any affiliated data for the available ticket.
	 * @param context
	 * @param ticket
	 * @param option
	 * @param callback
	 */
	public void loadDataForTicketOption(Context context, Ticket ticket, TicketOption option, GenericCollectionLoaderListener callback) {}
	
	/**
	 * Purchased-ticket management is on unless a backend turns it off.
	 */
	public boolean supportsPurchasedTicketsManagement() {
		return true;
	}
	
	public void trafficNetworkChanged(Context context) {}
}
