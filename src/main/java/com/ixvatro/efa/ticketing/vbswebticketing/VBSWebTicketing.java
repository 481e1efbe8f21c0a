/*
 * Connects the ticketing framework to a web ticket shop. Loaded tickets are marked purchasable
 * through a key-to-type mapping, and purchases are sent with the stored credentials.
 * purchaseTicket first checks for a stored email. If there is none, it shows the login dialog on
 * the current ticketing activity and fires the request only after a successful login.
 * loadTicketMapping has to fill the mapping before loadAvailableTickets runs, or no ticket becomes
 * purchasable.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.content.Context;
import android.widget.Toast;

import com.ixvatro.common.util.GlobalDataManager;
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
import com.ixvatro.efa.ticketing.vbswebticketing.requests.VBSTicketingPurchaseRequest;
import com.ixvatro.template.TicketingBaseActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class VBSWebTicketing extends MobileTicketing{
	private final String LOG_TAG = VBSWebTicketing.class.getSimpleName();
	private VBSWebTicketingSettings settings = null;
	/**
	 * Maps ticket keys to the ticket type sent with a purchase request. It is filled only by
	 * loadTicketMapping, and while it is empty loadAvailableTickets marks nothing as purchasable.
	 */
	private final HashMap<String, String> purchasableTickets = new HashMap<String,String>();
	public VBSWebTicketing(VBSWebTicketingSettings settings){
		this.settings = settings;
	}

	@Override
	public void initStorageBackend(TicketingStorageManager storageManager) {
	}	
	
	@Override
	public List<Ticket> getTickets(Context context) {
		return null;
	}

	@Override
	public void purchaseTicket(final Ticket ticket,final MobileTicketingCallback mobileTicketingCallback) {
		// Authenticated means only that a non-empty email is stored in settings; the password is
		// not checked here.
		if(!this.userIsAuthenticated()){
			// The dialog is built on the static current ticketing activity, so that activity must
			// be set whenever a purchase starts without a stored login.
			final VBSWebTicketingLoginDialog loginDialog = new VBSWebTicketingLoginDialog(TicketingBaseActivity.currentTicketingActivity, this.settings, new VBSWebTicketingLoginDialog.LoginDialogListener() {
				@Override
	    		public void onDialogClosed(boolean success) {
					if(success){
						firePurchaseRequest(ticket, mobileTicketingCallback);
					}else{
						// Leaving the dialog without logging in still answers the callback,
						// reporting a null exception.
						mobileTicketingCallback.exceptionThrown(null);
					}
				}
				@Override
				public void onError(String msg) {
					final String msgFinal = msg;
					TicketingBaseActivity.currentTicketingActivity.runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
		    				Toast.makeText(TicketingBaseActivity.currentTicketingActivity, msgFinal, Toast.LENGTH_LONG).show();
	    				}
	    			});
				}
			});
			// The dialog has to be shown on the UI thread, and purchaseTicket is not required to
			// run there.
			TicketingBaseActivity.currentTicketingActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginDialog.show();					
				}
			});
		}else{
			this.firePurchaseRequest(ticket, mobileTicketingCallback);
		}
	}
	
	private void firePurchaseRequest(final Ticket ticket,final MobileTicketingCallback mobileTicketingCallback){
		MDVLogger.d(LOG_TAG, "User logged in...firing purchase request!");
		// The cast depends on loadAvailableTickets having attached a VBSWebTicketExtension; only
		// tickets it marked purchasable carry one.
		VBSWebTicketExtension extension = (VBSWebTicketExtension)ticket.getTicketExtension();
		VBSTicketingPurchaseRequest request = new VBSTicketingPurchaseRequest(this.settings.getEmail(), this.settings.getPassword(), extension.ticketType, new VBSTicketingPurchaseRequest.VBSTicketingPurchaseListener() {
			@Override
			public void onSuccess(String resultUrl) {
				// Stores the URL returned by the shop under a fixed global key before success is
				// reported, so it is already available when ticketPurchased runs.
				GlobalDataManager.getInstance().saveGlobalValue("VBSTicketingRedirectURL", resultUrl);	
				mobileTicketingCallback.ticketPurchased(ticket);				
			}
			@Override
			public void onFailure(int errorCode, String message) {
				mobileTicketingCallback.exceptionThrown(new MobileTicketingException(message));
			}
		});
		// The request runs asynchronously; the callback is answered later from one of the listener
		// methods.
		request.start();
	}
	
	@Override
	public void loadAvailableTickets(final Trip trip, Context context,final TicketingManager.AvailableTicketsSharedResult result) {
		AvailableTicketsLoader loader = new AvailableTicketsLoader();
		AvailableTicketsLoader.AvailableTicketsLoaderCallback callback = new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
			@Override
			public void onTicketsLoaded(List<Ticket> tickets, String connectionServerName,AvailableTicketsLoader ticketLoader) {
				// One prefix applies to the whole list: the units of the first ticket whose units
				// are non-empty. For example, units "", "BS", "XY" select "BS".
				String selectedPrefix = null; //prefix which to be actually used.				
				Iterator<Ticket> iterTick = tickets.iterator();
				while(iterTick.hasNext()){					
					Ticket t = iterTick.next();
					if(t.getUnits() != null && t.getUnits().length() > 0){
						selectedPrefix = t.getUnits();
						break;
					}
				}					
				// A fresh iterator is needed because the first pass may have stopped early at the
				// break.
				iterTick = tickets.iterator();
				while(iterTick.hasNext()){
					Ticket t = iterTick.next();					
					// Both conditions must hold. The key must be in the mapping, and the list's
					// prefix must be "BS". With any other prefix, or none, every ticket stays as
					// loaded.
					if(purchasableTickets.containsKey(t.getKey()) && "BS".equals(selectedPrefix)){ //only for bs!
						t.setPurchasable(true);
						t.setSelectedTicketingBackend(getName()); //set the name of this ticketing system as the selected one for this ticket!
						VBSWebTicketExtension extension = new VBSWebTicketExtension();
						extension.ticketType = purchasableTickets.get(t.getKey());						
						t.setTicketExtension(extension);
					}
				}
				// The full list is passed on, including tickets that were not made purchasable.
				result.addResult(trip, tickets, true);		
			}
			@Override
			public void onTicketsLoadingFailed(Exception e) {
			    result.reportError(new AvailableTicketsLoadingException(e));
			}
			@Override
			public void onTicketLoadingStarted() {
				
			}			
		};
		loader.setCallback(callback);
		loader.loadTickets(context, trip);
	}

	@Override
	public boolean userIsAuthenticated() {
		// A null or empty email counts as logged out, which is the state that logging out in the
		// settings screen leaves behind.
		return settings.getEmail() != null && settings.getEmail().length() > 0;
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}
	
	/**
	 * Each entry splits on comma or semicolon. For example, "A1;42" maps A1 to 42, and "A1" is
	 * skipped. "A1,42,x" keeps only the first two fields, and a later entry with the same key
	 * overwrites an earlier one.
	 */
	public void loadTicketMapping(List<String> mappings){
		if(mappings != null){
			for(String mapping : mappings){
				String[] arr = mapping.split(",|;");
				if(arr.length < 2){
					continue;
				}
				this.purchasableTickets.put(arr[0], arr[1]);
			}
		}
	}
}
