/*
 * Simulated mobile ticketing backend for trying purchase flows without a server. Available tickets
 * are the trip's own tickets, obtained through AvailableTicketsLoader and marked purchasable for
 * this backend. A purchase waits five seconds in an AsyncTask and then stamps the ticket as valid
 * for one day. Purchased-ticket lists are always empty, the user counts as authenticated, and
 * login is delegated to AsyncDummyAuthenticator.
 */
package com.ixvatro.efa.ticketing.dummy;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorage;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Dummy backend that simulates ticket purchases asynchronously.
 */
public class AsyncDummyMobileTicketing extends MobileTicketing {

    public static final int RANDOM_MAX = 2;

	public static final long DELAY = 3000;
	AsyncDummyAuthenticator authenticator = null;
	TicketingStorage storageBackend = null;
	Random random = new Random();

	public AsyncDummyMobileTicketing(){
		super();
		authenticator = new AsyncDummyAuthenticator();
	}

	@Override
	public void initStorageBackend(TicketingStorageManager manager) {
	}

	@Override
	public void loadAvailableTickets(final Trip trip, Context context, final TicketingManager.AvailableTicketsSharedResult result) {
		// No network id is set; a non-null trip makes the loader copy the trip's tickets, while a
		// null trip would send it to available_tickets.xml or the cache instead.
		AvailableTicketsLoader loader = new AvailableTicketsLoader();
		// only load for the specific journey
		loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {

            // Failures are dropped, so result receives no entry for this trip.
            @Override
            public void onTicketsLoadingFailed(Exception e) {
            }

			@Override
			public void onTicketLoadingStarted() {

			}

			@Override
            public void onTicketsLoaded(List<Ticket> tickets, String ticketingBackendId, AvailableTicketsLoader loader) {
				// Each copied ticket is tagged with this backend's name and the trip's origin and
				// destination, and then the whole list goes to result as one entry for the trip.
				for(Ticket t : tickets){
					t.setSelectedTicketingBackend(getName());
					t.setPurchasable(true);
					t.setOrigin(trip.getOrigin());
					t.setDestination(trip.getDestination());
				}
				result.addResult(trip, tickets, true);
            }
		});
		loader.loadTickets(context, trip);
	}

	@Override
	public void loadPurchasedTickets(TicketingManager.PurchasedTicketsSharedResult result) throws MobileTicketingException {
		result.addResult( new ArrayList<Ticket>() );  // an empty list of tickets
	}

	@Override
	public List<Ticket> getTickets(Context context) {
		return new ArrayList<Ticket>();
	}

	public void login(final AuthenticatorCallback callback){
		authenticator.login(callback);
	}

	@Override
	public boolean genericAvailableTicketsPresent() {
		return false;
	}

	@Override
	public void purchaseTicket(final Ticket t, final MobileTicketingCallback callback){
		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
                try {
                    // This runs on a background thread; an interrupt only cuts the 5 s wait short,
                    // and ticketPurchased is also called from this background thread.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }

				Calendar cal = Calendar.getInstance();
				t.setPurchasedAt(cal.getTime());

				t.setValidFrom(cal.getTime());
				// Validity runs from purchase time to the same time on the next day.
				cal.add(Calendar.DAY_OF_MONTH, 1);
				t.setValidTo(cal.getTime());

				callback.ticketPurchased(t);
				return null;
			}
		};
		at.execute();
	}



	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return true;
	}

	@Override
	public boolean userIsAuthenticated() {
		return true;
	}

}
