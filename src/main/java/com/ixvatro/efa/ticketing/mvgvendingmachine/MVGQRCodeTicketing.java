/*
 * Provides a backend that makes no remote purchases. A loaded ticket is marked purchasable only if
 * the app holds a drawable named after its uid, and that drawable id is stored in an
 * MVGQRCodeTicketExtension for the UI to show. Purchasing just remembers the ticket and reports
 * success at once. loadPurchasedTickets returns that one remembered ticket, or an empty list
 * before any purchase.
 */
package com.ixvatro.efa.ticketing.mvgvendingmachine;

import android.content.Context;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MVGQRCodeTicketing extends MobileTicketing {

    /**
     * Held in memory only, since initStorageBackend stores nothing. Each purchase replaces the
     * previous ticket.
     */
    Ticket purchasedTicket = null;

	@Override
	public boolean displayTicketAfterPurchase(){
		return true;
	}

	@Override
	public void loadAvailableTickets(final Trip trip, final Context context,
			final TicketingManager.AvailableTicketsSharedResult result) {

        final AvailableTicketsLoader loader = new AvailableTicketsLoader();
        loader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {

            @Override
            public void onTicketsLoaded(List<Ticket> tickets, String xml,
                                        AvailableTicketsLoader loader) {

                for(Ticket ticket : tickets){
                    String uid = ticket.getUid();

                    //derive drawable id from uid
                    int drawableId = 0;

                    if(uid != null){
                        // For example, uid "AB-12" becomes "ab_12" and looks up "ticket_ab_12".
                        // ROOT keeps the lowercasing independent of the device language.
                        uid = uid.replace("-", "_");
                        uid = uid.toLowerCase(java.util.Locale.ROOT);

                        drawableId = context.getResources().getIdentifier("ticket_"+uid, "drawable", context.getPackageName());
                    }

                    // A null uid or an unmatched name leaves the id at 0. The ticket is then
                    // unpurchasable but still gets an extension holding 0.
                    if(drawableId > 0){
                        ticket.setPurchasable(true);
                    }else{
                        ticket.setPurchasable(false);
                    }

                    ticket.setSelectedTicketingBackend(getName());//set current backend

                    MVGQRCodeTicketExtension mvgQRCodeTicketExtension = new MVGQRCodeTicketExtension();//create extension and store drawable id

                    mvgQRCodeTicketExtension.setDrawableId(drawableId);
                    // Replaces any extension the loader attached.
                    ticket.setTicketExtension(mvgQRCodeTicketExtension);
                }

                result.addResult(trip, tickets, true);
            }

            @Override
            public void onTicketLoadingStarted() {}

            @Override
            public void onTicketsLoadingFailed(final Exception e) {
                result.reportError(new AvailableTicketsLoadingException(e));
            }
        });
        loader.loadTickets(context, trip);
	}

	@Override
	public List<Ticket> getTickets(Context context) {
		return null;
	}

	@Override
	public boolean genericAvailableTicketsPresent() {
		return false;
	}

	@Override
	public void loadPurchasedTickets(final TicketingManager.PurchasedTicketsSharedResult result) throws MobileTicketingException {

        List<Ticket> tickets = new ArrayList<Ticket>();

        // The result list therefore holds at most one ticket.
        if(purchasedTicket != null){
            tickets.add(purchasedTicket);
        }

		result.addResult(tickets);
	}

	@Override
	public void initStorageBackend(TicketingStorageManager manager) {
		//nothing to do, no preferences are stored

	}


    @Override
    public boolean purchaseRequiresAdditionalOptions(Ticket ticket){
        // With a single-element array, the sort and binary search amount to a membership test:
        // only key "SINGLE_TICKET" needs additional options. An index of zero or more means the
        // key was found.
        String[] multiTicketings = new String[] {"SINGLE_TICKET"};
        Arrays.sort(multiTicketings);

        int i = Arrays.binarySearch(multiTicketings, ticket.getKey());
        if(i > -1){
            return true;
        }else{
            return false;
        }
    }

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}

    @Override
    public boolean singleTicketPurchaseOnly() {

        return true;
    }

    @Override
    public void purchaseTicket(Ticket ticket, MobileTicketingCallback callback) {
        //add ticket to purchased tickets
        purchasedTicket = ticket;

        callback.ticketPurchased(ticket);
    }
}
