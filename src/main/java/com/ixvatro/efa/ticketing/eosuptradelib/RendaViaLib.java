/*
 * Provides an abstract ticketing backend that leaves product sync, listener handling, ticket
 * property updates and the actual purchase to subclasses. loadAvailableTickets runs the
 * AvailableTicketsLoader only when a trip is given and the backend is initialized, or when a
 * one-off forced load is pending. Otherwise it starts backend initialization on the UI thread of
 * the current ticketing activity. Initialization marks the backend ready and recreates that
 * activity only when syncProductsIfNessesary returns false. purchaseTicket rejects every purchase
 * through the callback until the backend is ready, and teardown removes the library listener.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import android.app.Activity;
import android.content.Context;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.exceptions.TicketingStorageException;
import com.ixvatro.template.TicketingBaseActivity;

import java.util.List;

public abstract class RendaViaLib extends MobileTicketing{
	public static String RENDAVIA_DERIVED_CLASS;
	public static Activity activity;
	
	protected Context context;

	/**
	 * In this class only initRendaViaBackend sets this to true. It gates both ticket loading and
	 * purchasing.
	 */
	protected boolean backendInitialized = false;

	/**
	 * While true, loadAvailableTickets runs the loader even with a null trip or an uninitialized
	 * backend. It is cleared once a result has been delivered.
	 */
	protected boolean loadTicketsOnceAnyway = false;

	/**
	 * Checked exception that tryToPurchaseTicket may throw. purchaseTicket wraps it in a
	 * MobileTicketingException before passing it to the callback.
	 */
	public class MDVEOSProductNotFoundException extends Exception{
		private static final long serialVersionUID = 1L;
		public MDVEOSProductNotFoundException(){
			super();
		}
		public MDVEOSProductNotFoundException(final String message){
			super(message);
		}
	}

	protected void initRendaViaBackend() {
		// Requires currentTicketingActivity to be set, because the work is posted to that
		// activity's UI thread and may recreate it.
		TicketingBaseActivity.currentTicketingActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// When this returns true, a sync is in progress and backendInitialized stays
					// false here. No line in this class sets it afterwards.
					if (syncProductsIfNessesary()){
						// synchronisation with server required
					}else{
						// no synchronization required
						MDVLogger.d("TicketingEOS", "Products already synced");
						backendInitialized = true;
						((TicketingBaseActivity)TicketingBaseActivity.currentTicketingActivity).recreateActivity();
					}
				}catch (Exception e) {
					// Failures from the sync or from the recreate are only logged, so the backend
					// stays uninitialized and the next load tries initialization again.
					MDVLogger.e("TicketingEOS", e.getMessage(), e);
				}
			}
		});
	}


	@Override
	public void loadAvailableTickets(final Trip trip, final Context context, final TicketingManager.AvailableTicketsSharedResult result) {
		this.context = context;

		// Registers the listener with a null context. purchaseTicket passes the application
		// context instead.
		addRenteroLibraryListener(null);

		// Four cases: a trip with a ready backend loads tickets; a pending forced load runs even
		// without a trip; an unready backend starts initialization; a null trip with a ready
		// backend and no forced load does nothing and leaves result untouched.
		if ((trip != null && backendInitialized) || loadTicketsOnceAnyway){//backend is initialized or loading is forced once
			final AvailableTicketsLoader loader = new AvailableTicketsLoader();
			loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {

				@Override
				public void onTicketsLoaded(List<Ticket> tickets, String xml, AvailableTicketsLoader loader) {

					//set correct backend
					for(Ticket ticket : tickets){
						// Each loaded ticket is bound to this backend alone, both as its only
						// option and as the selected one.
						ticket.setTicketingBackends(new String[]{RendaViaLib.this.getName()});
						ticket.setSelectedTicketingBackend(RendaViaLib.this.getName());
					}

					try{
						updateTicketProperties(tickets, trip);
						result.addResult(trip, tickets, true);

						// Cleared only after the result is delivered. If updateTicketProperties
						// throws, the trace is printed, the error is reported and the forced load
						// stays pending.
						loadTicketsOnceAnyway = false;
					}catch(Exception ex){
						ex.printStackTrace();
						result.reportError(new AvailableTicketsLoadingException(ex));
					}

				}

				@Override
				public void onTicketLoadingStarted() {

				}

				@Override
				public void onTicketsLoadingFailed(final Exception e) {

					result.reportError(new AvailableTicketsLoadingException(e));
				}
			});
			loader.loadTickets(context, trip);
		}else if(!backendInitialized){
			// No result or error is reported in this branch. The caller learns of the tickets only
			// after initialization and a later load.
			initRendaViaBackend();
		}

	}

	protected abstract void addRenteroLibraryListener(Context context);

	protected abstract boolean syncProductsIfNessesary();
	protected abstract void removeRenteroLibraryListener();
	protected abstract void updateTicketProperties(final List<Ticket> tickets,
			final Trip trip);

	@Override
	public abstract List<Ticket> getTickets(Context context);

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}

	protected abstract boolean tryToPurchaseTicket(final Ticket ticket) throws MDVEOSProductNotFoundException;

	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) throws TicketingStorageException {
		//no storage required
	}                            
	
	
	@Override
	public void purchaseTicket(final Ticket ticket,
			final MobileTicketingCallback callback) {
		
		if(TicketingBaseActivity.currentTicketingActivity != null){
			// The listener is added before the initialization check, so a purchase that is refused
			// still registers it.
			addRenteroLibraryListener(TicketingBaseActivity.currentTicketingActivity.getApplicationContext());
		}
		

		if (backendInitialized){
			try {
				// A false return becomes a generic "not purchaseble" error. A missing product is
				// wrapped together with its cause.
				if (tryToPurchaseTicket(ticket)){
					callback.ticketPurchased(ticket);
				}else{
					callback.exceptionThrown(new MobileTicketingException("Ticket not purchaseble!"));
				}
			} catch (MDVEOSProductNotFoundException e) {
				callback.exceptionThrown(new MobileTicketingException(e));
			}
		}else{
			callback.exceptionThrown(new MobileTicketingException("Ticketing not initialized! Cannot purchase Ticket!"));
		}

	}


	@Override
	public void teardown() {

		removeRenteroLibraryListener();
	}
}
