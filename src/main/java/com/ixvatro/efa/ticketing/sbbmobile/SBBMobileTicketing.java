/*
 * Loads the tickets available for a trip through AvailableTicketsLoader and fills each one with
 * origin, via, destination, backend name and icon. For a purchase it builds an "sbbmobileb2c"
 * deep-link URI and hands it to the callback as an ACTION_VIEW intent. The mode is fixed in the
 * constructor: trip-calculation mode marks tickets as not purchasable and builds a
 * timetable-search URI, while the other mode builds a ticket URI with article, date, time and
 * zones. The places list is shared state: the loader callback fills it and loadDataForTicketOption
 * reads it, so option data stays empty until a load has finished.
 */
package com.ixvatro.efa.ticketing.sbbmobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvatro.common.R;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.MobileTicketingCallback;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.TicketingStorageManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Provides an SBB-Mobile implementation of {@link MobileTicketing} for available ticket loading and ticket purchases.
 *
 */
public class SBBMobileTicketing extends MobileTicketing {

	/**
	 * Sent unencoded as the accessid parameter in both URI forms; it is public and not final, so
	 * it can be assigned before purchaseTicket runs.
	 */
	public static String SBB_ACCESSID="YOUR_SBB_ACCESS_ID";
	
	/**
	 * For these ticket uids, purchaseTicket defaults the travel date and time to now when none
	 * were chosen, and the UI offers pickers for them.
	 */
	public static final String TICKET_ID_TAGESTICKET_ZENTRUM = "53";
	public static final String TICKET_ID_TAGESTICKET = "55";
	public static final String TICKET_ID_EINZELTICKET = "61";
	
	/**
	 * Replaced by the loader's place list on every successful load. It starts empty, so
	 * loadDataForTicketOption returns an empty list before any load.
	 */
	private List<String> places = new ArrayList<String>();
	
	/**
	 * When true, tickets are listed but not purchasable, and purchaseTicket opens a timetable
	 * search instead of a ticket article.
	 */
	private final boolean isTripCalcTicketing;
	
	public SBBMobileTicketing() {
		isTripCalcTicketing = false;
	}
	
	public SBBMobileTicketing(boolean tripCalcTicketing) {
		isTripCalcTicketing = tripCalcTicketing;
	}
	
	
	/**
	 * Holds the URI built by the most recent purchaseTicket call; it is null before the first
	 * purchase.
	 */
	private String currentTicketPurchaseUri;
	
	protected String getCurrentTicketPurchaseUri() {
		return currentTicketPurchaseUri;
	}

	@Override
	public void initStorageBackend(
			TicketingStorageManager ticketingStorageManager) {
		// SBB Mobile doesn't offer storage capabilities. -> do nothing.
	}


	@Override
	public void loadAvailableTickets(final Trip trip, Context applicationContext,
			final TicketingManager.AvailableTicketsSharedResult availableTickets) {
		
		// Results arrive only through the callback below, which must be registered before
		// loadTickets is called.
		AvailableTicketsLoader availableTicketsLoader = new AvailableTicketsLoader();
		AvailableTicketsLoader.AvailableTicketsLoaderCallback callback = new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
			
			@Override
			public void onTicketsLoadingFailed(Exception exception) {
				availableTickets.reportError(new AvailableTicketsLoadingException(exception));
			}
			
			@Override
			public void onTicketLoadingStarted() {
				// do nothing
			}
			
			@Override
			public void onTicketsLoaded(List<Ticket> tickets, String ticketingBackendId, AvailableTicketsLoader loader) {
				places = loader.getPlaces();
				
				for (Ticket ticket : tickets) {
					
					if (isTripCalcTicketing) {
						ticket.setPurchasable(false);
						// The trip's planned departure becomes validFrom, which purchaseTicket
						// later sends as the timetable time.
						ticket.setValidFrom(new Date(trip.getPlannedDepartureStamp()));
					} else {
						ticket.setPurchasable(true);
					}
					ticket.setOrigin(trip.getFirstStop());
					
					// Via is set only when there is exactly one via index; it takes the origin
					// name of the partial trip at that index, and zero or several vias leave via
					// unset.
					if (trip.getViaIndices() != null && trip.getViaIndices().size() == 1) {
						Trip parent = trip;
						ticket.setVia(parent.getPartialTrip(parent.getViaIndices().get(0)).getOrigin().getFullName());
					}
					
					ticket.setDestination(trip.getLastDestinationStop());
					ticket.setSelectedTicketingBackend(getName());
					ticket.setTicketingBackendIconResId(new int[] {R.drawable.sbb_logo});
				}				
				
				availableTickets.addResult(trip, tickets, true);
			}
		};
		
		availableTicketsLoader.setCallback(callback);
		availableTicketsLoader.loadTickets(applicationContext, trip);
	}

	@Override
	public List<Ticket> getTickets(Context context) {
		return null;
	}

	@Override
	public void loadDataForTicketOption(Context applicationContext,
			Ticket t, TicketOption selectedOption,
			GenericCollectionLoaderListener callback) {
		
		callback.onCollectionLoadingStarted();
		
		List<String> test = new ArrayList<String>();
		
			// Only origin and destination options receive the places, and any other type gets an
			// empty list; either way, finished is reported right after started.
			if (selectedOption.type.equals("origin") || selectedOption.type.equals("destination")) {
				test.addAll(places);
			}
		
		callback.onCollectionLoadingFinished(test);
	}

	@Override
	public boolean purchaseRequiresAdditionalOptions(Ticket ticket) {
		return true;
	}
	
	class TripCalculationPurchaseParams {
		public String url;
		
		public String directsearch = "true";
		
		public String accessID; //accessid=<Zugangsberechtigung>
		
		public long time;
		
		public String fromName;
		public String toName;
		public String viaName;
		
		public String timemode = "departure";
		
		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			
			result.append(url).append("://timetable?directsearch=").append(directsearch);
			// Milliseconds are divided by 1000 to give whole seconds, and any remainder is
			// dropped.
			result.append("&time=").append(time / 1000);
			if (fromName != null) {
				String s = fromName;
    			try {
    				// URLEncoder turns spaces into '+', which purchaseTicket later turns back into
    				// spaces; if encoding fails, the raw name is appended.
    				s = URLEncoder.encode(s, "utf-8");
    			} catch (UnsupportedEncodingException e) {
    				// "should never happen"
    			}
				
				result.append("&from=").append(s);
			}
			if (toName != null) {
				String s = toName;
    			try {
    				s = URLEncoder.encode(s, "utf-8");
    			} catch (UnsupportedEncodingException e) {
    				// "should never happen"
    			}
				
    			result.append("&to=").append(s);
			}
			
			if (viaName != null) {
				String s = viaName;
    			try {
    				s = URLEncoder.encode(s, "utf-8");
    			} catch (UnsupportedEncodingException e) {
    				// "should never happen"
    			}

    			result.append("&via=").append(s);
			} 

			result.append("&timemode=").append(timemode);
			
			// If accessID was never set, the literal text "null" is appended.
			result.append("&accessid=").append(accessID);
			
			
			return result.toString();
		}
	}
	
	/**
	 * Builds a ticket link: article, then optional traveldate (yyyy-MM-dd), traveltime (HH:mm),
	 * zones, from and to, and always accessid.
	 */
	class TicketPurchaseParams {
		public String url;
		public String article;
		public Date travelDate;
		public Date travelTime;
		
		/**
		 * Both formatters belong to each params object and use the default time zone.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		
		/**
		 * -1 means no zones; any value of zero or more is appended, so zones 2 gives "&zones=2".
		 */
		public int zones = -1;
		
		public String fromName;
		public String toName;
		
		public String accessID; //accessid=<Zugangsberechtigung>
		
		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			
			result.append(url).append("://ticket?article=").append(article);
			
			if (travelDate != null)
				result.append("&traveldate=").append(dateFormat.format(travelDate));
			
			if (travelTime != null)
				result.append("&traveltime=").append(timeFormat.format(travelTime));
			
			if (zones > -1) {
				result.append("&zones=").append(zones);
			}
			
			if (fromName != null) {
				
    			String s = fromName;
    			try {
    				s = URLEncoder.encode(s, "utf-8");
    			} catch (UnsupportedEncodingException e) {
    				// "should never happen"
    			}
    			
    			result.append("&from=").append(s);
    		}
			
			if (toName != null) {
				
    			String s = toName;
    			try {
    				s = URLEncoder.encode(s, "utf-8");
    			} catch (UnsupportedEncodingException e) {
    				// "should never happen"
    			}
    			
    			result.append("&to=").append(s);
			}
			
			result.append("&accessid=").append(accessID);
			
			return result.toString();
		}
	}
	
	@Override
	public void purchaseTicket(Ticket t, MobileTicketingCallback callback) {
		
		if (isTripCalcTicketing) {
			TripCalculationPurchaseParams params = new TripCalculationPurchaseParams();
			
			params.url = "sbbmobileb2c";
			params.accessID = SBB_ACCESSID;
			
			// validFrom must be non-null here; in this mode loadAvailableTickets set it to the
			// trip's departure.
			params.time = t.getValidFrom().getTime();
			
			if (t.getOrigin() != null)
				params.fromName = t.getOrigin().getFullName();
			if (t.getDestination() != null)
				params.toName = t.getDestination().getFullName();
			if (t.getVia() != null)
				params.viaName = t.getVia();
			
			// Replacing '+' with a space undoes URLEncoder's space encoding, so "Bern Bahnhof"
			// becomes "Bern+Bahnhof" and then "Bern Bahnhof" again; a literal '+' in a name was
			// encoded as %2B and is kept.
			currentTicketPurchaseUri = params.toString().replace("+", " ");
			
		} else {
			TicketPurchaseParams params = new TicketPurchaseParams();
			
			params.url = "sbbmobileb2c";
			params.accessID = SBB_ACCESSID;
			
			params.article = t.getUid();
			// The date comes from validFrom and the time from validTo, each formatted with its own
			// pattern.
			params.travelDate = t.getValidFrom();
			params.travelTime = t.getValidTo();
			
			// Units must be decimal integer text; otherwise Integer.parseInt throws
			// NumberFormatException out of purchaseTicket.
			if (t.getUnits() != null)
				params.zones = Integer.parseInt(t.getUnits());
			
			if (t.getOrigin() != null)
				params.fromName = t.getOrigin().getFullName();
			
			if (t.getDestination() != null)
				params.toName = t.getDestination().getFullName();
			
			if (TICKET_ID_TAGESTICKET.equals(t.getUid()) || 
					TICKET_ID_TAGESTICKET_ZENTRUM.equals(t.getUid()) || 
					TICKET_ID_EINZELTICKET.equals(t.getUid())) {
				// Only travelDate is tested; when it is null, travelTime is also overwritten with
				// now, even if validTo was set.
				if (params.travelDate == null) {
					params.travelDate = Calendar.getInstance().getTime();
					params.travelTime = Calendar.getInstance().getTime();
				}
			}
			
			currentTicketPurchaseUri = params.toString().replace("+", " ");
		}
		
		MDVLogger.d(this.getName(), "Calling SBBMobile with uri:" + currentTicketPurchaseUri);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		// These extras carry the package id and display name of the app the URI targets, under the
		// ticketing keys.
		intent.putExtra("com.ixvatro.ticketing.MissingAppPackage", "ch.sbb.mobile.android.b2c");
		intent.putExtra("com.ixvatro.ticketing.MissingAppName", "SBB mobile");
		
		intent.setData(Uri.parse(currentTicketPurchaseUri));
		
		callback.startIntent(intent);
		// Purchase is reported as soon as the intent is handed over, without any result from the
		// target app.
		callback.ticketPurchased(t);
	}

	@Override
	public boolean supportsPurchasedTicketsManagement() {
		return false;
	}

	@Override
	public void ticketOptionsAreValid(Ticket ticket, MobileTicketingCallback callback) {
		boolean allAreValid = true;
		
		for (TicketOption option : ticket.getTicketOptions()) {
			// Once an option is invalid, && skips isValid on the rest; an empty option list gives
			// true.
			allAreValid &= allAreValid && option.isValid();
		}
		
		// The third argument is always null in this backend.
		callback.ticketOptionsVerified(ticket, allAreValid, null);
	}

}
