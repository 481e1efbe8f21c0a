/*
 * Holds one shared instance that routes ticketing work to one or more backends. Each backend is a
 * TicketingBackend that pairs a MobileTicketing with its UI and optional settings, and a ticket
 * reaches its backend through the name it has selected. The backends are built in the constructor
 * from the AppConfig list. inject must run with a context before loading, because it creates the
 * storage manager and the two shared-result collectors, both sized to the backend count. Loading
 * runs on background threads, and backends report batches into a collector that publishes to the
 * manager and notifies listeners once its counter reaches that size. Purchasing moves the cart
 * into a queue and buys one ticket at a time, and each purchase callback starts the next one until
 * the queue is empty.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.atlas.AtlasTicketing;
import com.ixvatro.efa.ticketing.atlas.AtlasTicketingUI;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.dummy.AsyncDummyMobileTicketing;
import com.ixvatro.efa.ticketing.dummy.AsyncDummySettings;
import com.ixvatro.efa.ticketing.dummy.AsyncDummyUI;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLib;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLibTicketingUI;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.mvgvendingmachine.MVGQRCodeTicketing;
import com.ixvatro.efa.ticketing.mvgvendingmachine.MVGQRCodeTicketingUI;
import com.ixvatro.efa.ticketing.sbbmobile.SBBMobileTicketing;
import com.ixvatro.efa.ticketing.sbbmobile.SBBMobileTicketingUI;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketing;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketingSettings;
import com.ixvatro.efa.ticketing.vbswebticketing.VBSWebTicketingUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link TicketingManager} is used to interface the specific mobile ticketing backends. It
 * can deal with several backends.
 * <p>
 * Use {@link TicketingManager#createTicketingBackend(String[])} to add your backend to the manager.
 * </p>
 */
public class TicketingManager implements ITicketingManager {
	public static final String LOG_TAG = "Ticketing";
	public static final String LOG_TAG_UI = "TicketingUI";
	
	/**
	 * Collects batches of available tickets from the backends, keyed per trip. It reuses the
	 * parent's done counter and size, together with isDone and reportError. A null trip is stored
	 * under dummyTrip, so every request made without a trip shares one key.
	 */
	public class AvailableTicketsSharedResult extends PurchasedTicketsSharedResult {
		Map<Trip, List<Ticket>> availableTicketsOfTrip = Collections.synchronizedMap(new HashMap<Trip, List<Ticket>>());
		/**
		 * The trip of the most recent batch. It is compared by reference, so a different Trip
		 * instance counts as a new trip even if it is equal to the old one.
		 */
		Trip localTrip;
		/**
		 * Key that stands in for a null trip in addResult, getTicketsOfTrip and resultAvailable.
		 */
		Trip dummyTrip = new Trip();
		

		/**
		 * size is the number of batches needed before isDone turns true. inject passes the backend
		 * count.
		 */
		public AvailableTicketsSharedResult(int size) {
			super(size);
		}

		/**
		 * A synchronized method! Here the real result of available tickets is given.
		 * @param trip
		 * @param tickets
		 */
		public synchronized void addResult(Trip trip, List<Ticket> tickets, boolean fireEventsImmediately)
		{
			MDVLogger.d(LOG_TAG, "AvailableTicketsSharedResult#add  #tickets " + tickets.size() + " trip: " + trip);
			
			// The null trip is replaced before the comparison below. Calls made without a trip
			// therefore count toward one shared key instead of resetting each other.
			if(trip == null) {
				trip = dummyTrip;
			}
			// Switching trips restarts the count but keeps any tickets already stored for the new
			// trip, and the next batch is appended to them. Example: with size 2, a batch for A
			// makes done 1. A batch for B resets done to 0 and then raises it to 1, so B completes
			// only after one more B batch.
			if(localTrip != trip) {
				done.set(0);
			}
			localTrip = trip;
			// Appends to the trip's existing list, or starts a new one. The list is stored back
			// after the counter update.
			List<Ticket> currentTicketsOfTrip = availableTicketsOfTrip.get(localTrip);
			if(currentTicketsOfTrip == null) {
				currentTicketsOfTrip = new ArrayList<>();
			}
			currentTicketsOfTrip.addAll(tickets);
			
			// The counter rises with every batch, one per backend reply, and later batches extend
			// the trip's list. Example: with size 2, the second batch for a trip finishes it.
			done.addAndGet(1);
			
			availableTicketsOfTrip.put(localTrip, currentTicketsOfTrip);
			
			// Once the count is reached, every further batch for the same trip also passes this
			// check, so it copies and notifies again.
			if(isDone()) {
				MDVLogger.d(LOG_TAG, "AvailableTicketsSharedResult#isDone  #tickets " + tickets.size() + " trip: " + trip);
				
				// Copies every trip collected so far into the manager's cache, not just the
				// current trip.
				TicketingManager.this.availableTicketsOfTrip.putAll(availableTicketsOfTrip);
				
				// When this is false, the result is only stored. Callers later read it through
				// resultAvailable and getTicketsOfTrip.
				if(fireEventsImmediately) {
					for (TicketingListener ticketingListener : ticketingListeners) {
						ticketingListener.onAvailableTicketsLoaded(availableTicketsOfTrip.get(localTrip));
					}
				}
			}
		}
		
		/**
		 * Returns null if no batch has been stored for that trip.
		 */
		public List<Ticket> getTicketsOfTrip(Trip trip) {
			return availableTicketsOfTrip.get(trip == null ? dummyTrip : trip);
		}

		/**
		 * Also forgets localTrip, so the next batch starts counting from zero whatever its trip.
		 */
		@Override
		public void reset() {
			done.set(0);
			localTrip = null;
			availableTicketsOfTrip.clear();
		}
		
		/**
		 * Needs both conditions: the counter has reached size, and some batch for this trip (or
		 * for a null trip, through dummyTrip) is stored. loadAvailableTickets uses this as its
		 * cache check.
		 */
		public boolean resultAvailable(Trip trip) {
			return isDone() && availableTicketsOfTrip.containsKey(trip == null ? dummyTrip : trip);
		}
	}

	/**
	 * Gathers purchased tickets from all backends. Each addResult call counts as one backend's
	 * reply. Once size replies have arrived, it publishes the list to the manager, sorts it by
	 * validTo and notifies listeners.
	 */
	public class PurchasedTicketsSharedResult {
		Map<String, List<Ticket>> backendTickets = Collections.synchronizedMap(new HashMap<String, List<Ticket>>());
		/**
		 * Number of batches received so far. isDone compares it with size.
		 */
		AtomicInteger done = new AtomicInteger(0);
		/**
		 * Number of batches expected. inject sets it to the number of backends left after storage
		 * setup.
		 */
		int size;
		List<Ticket> purchasedTickets = Collections.synchronizedList(new ArrayList<Ticket>());

		public PurchasedTicketsSharedResult(int size) {
			this.size = size;
		}

		/**
		 * A synchronized method! Here the real result of tickets is given.
		 * @param tickets
		 */
		public synchronized void addResult(List<Ticket> tickets)
		{
			// After completion, further batches are dropped until reset. A backend that reports
			// twice therefore cannot add tickets past a finished load.
			if(isDone()) {
				return;
			}
			
			purchasedTickets.addAll(tickets);
			done.addAndGet(1);
			MDVLogger.d(LOG_TAG, "done=" + done + " size=" + size);
			if(isDone()) {
				// From here on, the manager's field and this result refer to the same list object.
				// A later reset() on this result also empties the manager's purchasedTickets.
				TicketingManager.this.purchasedTickets = purchasedTickets;
				
				// Sorts the manager's field, which is this same list, before listeners see it.
				reorderTickets();

				MDVLogger.d(LOG_TAG, "POST PurchasedTicketsLoadedAppEvent");
				for (TicketingListener listener : ticketingListeners) {
					listener.onPurchasedTicketsLoaded(purchasedTickets);
				}
			}
		}
		
		/**
		 * loadPurchasedTickets calls this before a reload when a previous load had completed.
		 */
		public void reset() {
			done.set(0);
			purchasedTickets.clear();
		}

		/**
		 * With size 0 (no backends), this is true before any batch arrives.
		 */
		public synchronized boolean isDone() {
			return done.get() >= size;
		}

		/**
		 * Errors go to the listeners without touching the counter, so a reported error does not
		 * count toward size.
		 */
		public synchronized void reportError(MobileTicketingException ex) {
			for (TicketingListener listener : ticketingListeners) {
				listener.onTicketingError(ex);
			}
		}
	}

	/**
	 * One configured backend. ticketingSettings is set only for the backend types that need
	 * settings in createTicketingBackend, and addMobileTicketingBackend sets only mobileTicketing.
	 */
	public class TicketingBackend {
		public TicketingSettings ticketingSettings;
		public MobileTicketing mobileTicketing;
		public MobileTicketingUI mobileTicketingUI;
		public boolean backendLoadedPurchasedTickets;
	}

	// internal data
	
	private TicketPurchaseProgressUpdateArgs currentTicketPurchaseProgressUpdateArgs;
	
	@Deprecated
	MobileTicketing mobileTicketing = null;
	@Deprecated
	MobileTicketingUI mobileTicketingUI = null;
	@Deprecated
	TicketingSettings ticketingSettings = null;
	
	
	/**
	 * Created eagerly, so the constructor reads AppConfig's backend list when this class is first
	 * used.
	 */
	private static final TicketingManager INSTANCE = new TicketingManager();
	
	/**
	 * Backends in configuration order. This list and the name map are updated together by
	 * createTicketingBackend, addMobileTicketingBackend and inject's removal loop.
	 */
	List<TicketingBackend> ticketingBackends = new ArrayList<TicketingBackend>();
	/**
	 * Keyed by each backend's own getName(). Tickets find their backend here through
	 * getSelectedTicketingBackend, so that value must equal a registered name.
	 */
	Map<String, TicketingBackend> ticketingBackendsMap = new HashMap<String, TicketingBackend>();

	TicketingStorageManager storageManager = null;
	
	/**
	 * Cart contents. purchaseTickets moves them into ticketsToPurchase and clears this list.
	 */
	List<Ticket> ticketsInShoppingCart = new ArrayList<>();
	List<Ticket> purchasedTickets = Collections.synchronizedList(new ArrayList<Ticket>());
	/**
	 * Purchase queue, consumed from the front. Each purchase callback removes its ticket and
	 * starts the next one.
	 */
	List<Ticket> ticketsToPurchase = Collections.synchronizedList(new ArrayList<Ticket>());
	List<String> purchasedTicketsLoadedBackends = new ArrayList<String>();
	/**
	 * Cache of available tickets per trip, filled when an AvailableTicketsSharedResult completes.
	 * It is cleared by trafficNetworkChanged and teardown.
	 */
	Map<Trip, List<Ticket>> availableTicketsOfTrip = new HashMap<>();
	/**
	 * A copy-on-write set lets background threads loop over listeners while others are added or
	 * removed. Each loop sees a snapshot.
	 */
	private final Set<TicketingListener> ticketingListeners = new CopyOnWriteArraySet<>();
	/**
	 * Set true by purchaseTickets and false once the queue has been worked off.
	 */
	private boolean purchasingGoingOn = false;

	protected TicketingManager() {
		createTicketingBackend(AppConfig.getInstance().Ticketing_Backends);
	}
	
	public static ITicketingManager getInstance() {
		return INSTANCE;
	}
	
	@Override
	public void addTicketingListener(TicketingListener listener)
	{
		ticketingListeners.add(listener);
	}
	
	@Override
	public void removeTicketingListener(TicketingListener listener)
	{
		if (ticketingListeners != null)
			ticketingListeners.remove(listener);
	}
	
	/**
	 * Asks the first backend whose name matches the ticket's selected backend. Returns false when
	 * none matches.
	 */
	@Override
	public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket) {
		for (TicketingBackend tb:ticketingBackends) {
			if (tb.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend()))
				return tb.mobileTicketingUI.additionalTicketOptionsFooterViewEnabled(ticket);
		}
		return false;
	}

	/**
	 * The new entry has no UI or settings; only mobileTicketing is set.
	 */
	protected void addMobileTicketingBackend(MobileTicketing mobileTicketing) {
		TicketingBackend ticketingBackend = new TicketingBackend();
		ticketingBackend.mobileTicketing = mobileTicketing;
		ticketingBackends.add(ticketingBackend);
		ticketingBackendsMap.put(ticketingBackend.mobileTicketing.getName(), ticketingBackend);
	}
	
	/**
	 * Each listener gets two events per added ticket. The second one carries a fresh copy of the
	 * cart.
	 */
	@Override
	public void addToCart(Ticket ticket) {
		ticketsInShoppingCart.add(ticket);

		MDVLogger.d(LOG_TAG, "POST TicketPlacedInShoppingCartAppEvent");
		for (TicketingListener ticketingListener : ticketingListeners) {
			ticketingListener.onTicketPlacedInShoppingCart();
			ticketingListener.onShoppingCartChanged(getTicketsInShoppingCart());
		}
	}

	@Override
	public void clearShoppingCart() {
		ticketsInShoppingCart.clear();
		for (TicketingListener ticketingListener : ticketingListeners) {
			ticketingListener.onShoppingCartChanged(getTicketsInShoppingCart());
		}
	}

	/**
	 * Returns the matching backend's welcome dialog only when its user is not yet authenticated.
	 * If that backend is already authenticated, the loop moves on, and with no other match the
	 * result is null.
	 */
	@Override
	public Dialog createAuthenticationView(Context appContext, AuthenticatorCallback callback, Ticket ticket) {
		for (TicketingBackend tb : ticketingBackends) {
			if(tb.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
				if(tb.mobileTicketing.userIsAuthenticated()) {
					continue;
				}
				return tb.mobileTicketingUI.generateWelcomeView(appContext, callback);
			}	
		}
		return null;
	}


	@Override
	public View createGenericTicketPurchaseButton(Context context, List<Ticket> ticketsToPurchase) {
		// A null or empty list yields no view.
		if (ticketsToPurchase == null || ticketsToPurchase.size() == 0)
			return null;
		// With exactly one backend, that backend's UI decides the view even if the tickets name no
		// backend. If the single backend has no UI, the result is null.
		if ((ticketingBackends.size() == 1) && (ticketingBackends.get(0).mobileTicketingUI != null)) {
			return ticketingBackends.get(0).mobileTicketingUI.generateCommonPurchaseView(context, ticketsToPurchase);
		} else {
			// With several backends, the first ticket's selected backend produces the view for the
			// whole list, so mixed lists are rendered by that one backend.
			if (ticketingBackends.size() == 1) {
				return null; // no common purchase view for a single ticketing backend
			}

			// get view for selected ticketing backend
			return ticketingBackendsMap.get(ticketsToPurchase.get(0).getSelectedTicketingBackend()).mobileTicketingUI
					.generateCommonPurchaseView(context, ticketsToPurchase);
		}
	}

	@Override
	public View createHeaderViewForTickets(Context context, List<Ticket> tickets) {
		if (tickets == null || tickets.size() == 0)
			return null;
		// The first ticket's backend renders the header for the whole list. An unknown name or a
		// missing UI gives null.
		TicketingBackend tickeingBackend = ticketingBackendsMap.get(tickets.get(0).getSelectedTicketingBackend());
		if (tickeingBackend != null && tickeingBackend.mobileTicketingUI != null) {
			return tickeingBackend.mobileTicketingUI.generateAvailableTicketsListHeaderView(context, tickets);
		}
		return null;
	}

	/**
	 * Returns null, not an empty list, when no backend supplies a category.
	 */
	@Override
	public List<PreferenceCategory> createPreferenceCategories(Context context, PreferenceScreen preferenceScreen) {
		List<PreferenceCategory> ret = null;
		for (TicketingBackend mobileTicketing : ticketingBackends) {
			PreferenceCategory prefCat = mobileTicketing.mobileTicketingUI.generatePreferenceCatgory(context,
					preferenceScreen);
			if (prefCat != null) {
				if (ret == null) {
					ret = new ArrayList<PreferenceCategory>();
				}
				ret.add(prefCat);
			}
		}
		return ret;
	}

	@Override
	public LinearLayout createShoppingCartDisclaimerView(Context context) {
		// Adds one disclaimer per distinct backend in the cart. The set makes the order
		// unspecified, and an empty cart returns an empty layout.
		LinearLayout ret = new LinearLayout(context);
		Set<String> backends = new HashSet<String>();
		for (Ticket ticket : ticketsInShoppingCart) {
			backends.add(ticket.getSelectedTicketingBackend());
		}

		for (String backend : backends) {
			TicketingBackend tickeingBackend = ticketingBackendsMap.get(backend);
			LinearLayout disclaimer = tickeingBackend.mobileTicketingUI.generateShoppingCartDisclaimer(context);
			if (disclaimer != null)
				ret.addView(disclaimer);
		}
		return ret;
	}

	/**
	 * Turns configured names into backend instances. "Atlas" must match exactly, while the other
	 * names ignore case. An unknown name, or a reflection failure, leaves mobileTicketing null, so
	 * the name is logged and skipped. A null or empty array adds nothing.
	 */
	protected void createTicketingBackend(final String[] ticketingBackends) {
		if (ticketingBackends == null || ticketingBackends.length == 0)
			return;
		
		for(String ticketingBackend : ticketingBackends) {
			TicketingBackend ticketingBackendInstance = new TicketingBackend();
			if (ticketingBackend.equals("Atlas")) {
				ticketingBackendInstance.mobileTicketing = new AtlasTicketing();
				ticketingBackendInstance.mobileTicketingUI = new AtlasTicketingUI();
			} else if (ticketingBackend.equalsIgnoreCase("AsyncDummy")) {
				ticketingBackendInstance.mobileTicketing = new AsyncDummyMobileTicketing();
				ticketingBackendInstance.mobileTicketingUI = new AsyncDummyUI((AsyncDummyMobileTicketing)ticketingBackendInstance.mobileTicketing);
				ticketingBackendInstance.ticketingSettings = new AsyncDummySettings(ProfileManager.getInstance().getEfaPreferences());
			} else if (ticketingBackend.equalsIgnoreCase("SBBMobile")) {
				ticketingBackendInstance.mobileTicketing = new SBBMobileTicketing();
				ticketingBackendInstance.mobileTicketingUI = new SBBMobileTicketingUI(
						(SBBMobileTicketing) ticketingBackendInstance.mobileTicketing);
			} else if (ticketingBackend.equalsIgnoreCase("SBBMobileTripCalc")) {
				ticketingBackendInstance.mobileTicketing = new SBBMobileTicketing(true);
				ticketingBackendInstance.mobileTicketingUI = new SBBMobileTicketingUI(
						(SBBMobileTicketing) ticketingBackendInstance.mobileTicketing);
			} else if (ticketingBackend.equalsIgnoreCase("MVGQRCode")) {
				ticketingBackendInstance.mobileTicketing = new MVGQRCodeTicketing();
				ticketingBackendInstance.mobileTicketingUI = new MVGQRCodeTicketingUI(
						(MVGQRCodeTicketing) ticketingBackendInstance.mobileTicketing);
			} else if (ticketingBackend.equalsIgnoreCase("VBSWebTicketing")) {
				// Settings are created first because both the logic and the UI constructors below
				// take them.
				ticketingBackendInstance.ticketingSettings = new VBSWebTicketingSettings(
						ProfileManager.getInstance().getAppPreferences());
				ticketingBackendInstance.mobileTicketing = new VBSWebTicketing(
						(VBSWebTicketingSettings) ticketingBackendInstance.ticketingSettings);
				ticketingBackendInstance.mobileTicketingUI = new VBSWebTicketingUI(
						(VBSWebTicketing) ticketingBackendInstance.mobileTicketing,
						(VBSWebTicketingSettings) ticketingBackendInstance.ticketingSettings);
			} else if (ticketingBackend.equalsIgnoreCase("RendaViaLib")) {
				try {
					// Loads the class named by RendaViaLib.RENDAVIA_DERIVED_CLASS through
					// reflection, which needs an accessible no-argument constructor. Failures are
					// only logged here, and the null check below then skips the entry.
					ticketingBackendInstance.mobileTicketing = (MobileTicketing) Class.forName(RendaViaLib.RENDAVIA_DERIVED_CLASS).newInstance();
					ticketingBackendInstance.mobileTicketingUI = new RendaViaLibTicketingUI();
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					MDVLogger.e(LOG_TAG, "Error while getting derived EOSLib via reflection!",e);
				}
			}
			
			if (ticketingBackendInstance.mobileTicketing == null) {
				MDVLogger.e(LOG_TAG, "Ticketing backend not available: " + ticketingBackend);
				continue;
			}
			
			this.ticketingBackends.add(ticketingBackendInstance);
			// Registers the backend under its getName(), which can differ from the configured
			// string.
			this.ticketingBackendsMap.put(ticketingBackendInstance.mobileTicketing.getName(),ticketingBackendInstance);
		}
	}

	/**
	 * Delegates to the first backend whose name matches, or returns null.
	 */
	@Override
	public View createTicketOptionsView(Context context, Ticket ticket,
			AdditionalTicketOptionCallback callback) {
		for (TicketingBackend tb:ticketingBackends) {
			if (tb.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
				return tb.mobileTicketingUI.generateAdditionalTicketOptionsView(context, ticket, callback);
			}
		}
		return null;
	}


	/**
	 * Same lookup as createTicketOptionsView, returning that backend's ticket details view.
	 */
	@Override
	public LinearLayout createTicketView(Context context, Ticket ticket,
			MobileTicketingUI.TicketDetailsViewCallback callback) {
		for (TicketingBackend tb:ticketingBackends) {
			if (tb.mobileTicketing.getName().equals(ticket.getSelectedTicketingBackend())) {
				return tb.mobileTicketingUI.generateTicketDetailsView(ticket, context, callback);
			}
		}
		return null;
	}

	/**
	 * Runs the delete on a background thread. loadPurchasedTickets then starts another thread and
	 * returns at once. onPostExecute therefore passes whatever the field holds at that moment, and
	 * the reload notifies again when its shared result completes.
	 */
	@Override
	public void deletePurchasedTicket(final Ticket ticket) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				TicketingBackend tb = ticketingBackendsMap.get(ticket
						.getSelectedTicketingBackend());
				try {
					tb.mobileTicketing.deletePurchasedTicket(ticket);
					loadPurchasedTickets();
				} catch (MobileTicketingException e) {
					for (TicketingListener listener : ticketingListeners) {
						listener.onTicketingError(e);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				for (TicketingListener listener : ticketingListeners) {
					listener.onPurchasedTicketsLoaded(purchasedTickets);
				}
			}

		}.execute();
	}

	@Override
	public boolean displayTicketAfterPurchase(Ticket ticket) {
		TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
		return tb.mobileTicketing.displayTicketAfterPurchase();
	}

	/**
	 * True only when every backend reports generic tickets. With no backends, it stays true.
	 */
	@Override
	public boolean genericAvailableTicketsPresent() {
		boolean ret = true;
		for (TicketingBackend tb:ticketingBackends) {
			if(ret && tb.mobileTicketing.genericAvailableTicketsPresent()) {
				// only if all backends return generic tickets we show them
				ret = true;
			}else {
				ret = false;
				break;
			}
		}
		return ret;
	}

	public AvailableTicketsSharedResult getAvailableTicketsSharedResult() {
		return availableTicketsSharedResult;
	}

	@Override
	public Ticket getDisplayedTicket() {
		return displayedTicket;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	protected List<Ticket> getPurchasedTickets() {
		return purchasedTickets;
	}

	@Override
	public Ticket getTicketAboutToPurchase() {
		return ticketAboutToPurchase;
	}

	@Override
	public List<TicketActions> getTicketActions(Ticket ticket) {
		TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
		return tb.mobileTicketing.getTicketActions(ticket);
	}

	@Override
	public List<TicketingBackend> getTicketingBackends() {
		return ticketingBackends;
	}

	public Map<String, TicketingBackend> getTicketingBackendsMap() {
		return ticketingBackendsMap;
	}

	/**
	 * Builds a new list each call, so callers cannot change the cart through it.
	 */
	@Override
	public List<ShoppingCart.ShoppingCartItem> getTicketsInShoppingCart() {
		List<ShoppingCart.ShoppingCartItem> ret = new ArrayList<ShoppingCart.ShoppingCartItem>();
		ret.addAll(ticketsInShoppingCart);

		MDVLogger.d(LOG_TAG, "#tickets in shopping card: " + ticketsInShoppingCart.size());

		return ret;
	}

	/**
	 * Sums float fares and formats them through a throwaway Ticket, so the total uses the same
	 * format as a single fare. Example: fares 2.5 and 1.2 give a Ticket with fare 3.7, formatted
	 * by getFormattedFare.
	 */
	public String getTotalFare() {
		float totalFare = 0.0f;
		for (Ticket ticket : ticketsInShoppingCart) {
			totalFare += ticket.getFare();
		}
		Ticket t = new Ticket();
		t.setFare(totalFare);
		return t.getFormattedFare();
	}

	protected void handleException(Exception ex) {
		MDVLogger.e(LOG_TAG, "Exception thrown", ex);
	}

	/**
	 * A null context throws NullPointerException. Storage is set up only on the first call, while
	 * storageManager is null. Locale and shared results are renewed on every successful call.
	 */
	@Override
	public void inject(Context appContext) throws MobileTicketingException {
		if(appContext == null)
			throw new NullPointerException("given context is null!");
		
		if(storageManager == null) {
			storageManager = new TicketingStorageManager(appContext);
			
			Exception ex = null;
			Iterator<TicketingBackend> it = ticketingBackends.iterator();
			// A backend whose storage setup throws is removed from both the list and the map, and
			// the loop carries on. The iterator's remove keeps the loop valid.
			while (it.hasNext()) {
				TicketingBackend tb = it.next();
				try {
					tb.mobileTicketing.initStorageBackend(storageManager);
				} catch (Exception e) {
					ex = e;
					ticketingBackendsMap.remove(tb.mobileTicketing.getName());
					it.remove();
				}
			}
			
			// Only the last failure is rethrown, wrapped. The throw happens before the shared
			// results below are created, so they stay as they were.
			if(ex != null)
				throw new MobileTicketingException(ex);
		}
		// Pushes the context's current locale to every remaining backend, even when storage was
		// set up earlier.
		for (TicketingBackend tb : ticketingBackends) {
			Locale currentLocale = appContext.getResources().getConfiguration().locale;
			tb.mobileTicketing.setLocale(currentLocale);
		}
		// Recreated on each call and sized to the backends that survived. Any counts in progress
		// on the old objects are dropped.
		purchasedTicketsSharedResult = new PurchasedTicketsSharedResult(ticketingBackends.size());
		availableTicketsSharedResult = new AvailableTicketsSharedResult(ticketingBackends.size());
	}

	@Override
	public boolean isPurchasingGoingOn() {
		return purchasingGoingOn;
	}
	
	/**
	 * True when at least one backend is configured and survived storage setup.
	 */
	@Override
	public boolean isTicketingEnabled() {
		return ticketingBackends.size() > 0;
	}

	@Override
	public boolean isTicketOptionEnabled(Ticket ticket,
			TicketOption ticketOption) {
		TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
		return tb.mobileTicketing.ticketOptionActive(ticket, ticketOption);
	}

	/**
	 * Runs on a new thread. A cached result for the trip is sent straight to listeners. Otherwise,
	 * with no backends, the generic loader is used, and each backend is handed the shared result
	 * to report into.
	 */
	@Override
	public void loadAvailableTickets(final Trip trip, final Context context) {
		MDVLogger.d(LOG_TAG, "POST TicketingOperationStartedAppEvent");

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (availableTicketsSharedResult.resultAvailable(trip)) {
					for (TicketingListener ticketingListener : ticketingListeners) {
						ticketingListener.onAvailableTicketsLoaded(availableTicketsSharedResult.getTicketsOfTrip(trip));
					}
					return;
				}
				// With no backends the shared result has size 0, so the loader's first batch
				// completes it and, with fireEventsImmediately true, notifies the listeners.
				if (ticketingBackends == null || ticketingBackends.size() == 0) {
					AvailableTicketsLoader availableTicketLoader = new AvailableTicketsLoader();
					availableTicketLoader.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
						@Override
						public void onTicketsLoaded(List<Ticket> tickets, String ticketingBackendId, AvailableTicketsLoader loader) {
							availableTicketsSharedResult.addResult(trip, tickets, true);
						}

						@Override
						public void onTicketsLoadingFailed(Exception e) {
							availableTicketsSharedResult.reportError(new MobileTicketingException(e));
						}

						@Override
						public void onTicketLoadingStarted() {
						}
					});
					availableTicketLoader.loadTickets(context, trip);
				} else {
					// Backends are called one after another on this thread. Listeners are told by
					// the shared result, not by this loop.
					for (TicketingBackend tb : ticketingBackends) {

						tb.mobileTicketing.loadAvailableTickets(trip, context, availableTicketsSharedResult);

					}
				}
			}
		}).start();
	}


	@Override
	public void loadDataForTicketOption(Context context,
			int currentTicketOptionNr, GenericCollectionLoaderListener listener, Map<String,String> listenerData) {
		// Requires setTicketAboutToPurchase first. The index must not exceed the last option, and
		// null options throw IllegalStateException.
		if((ticketAboutToPurchase.getTicketOptions() == null) || (currentTicketOptionNr > ticketAboutToPurchase.getTicketOptions().size()-1))
			throw new IllegalStateException("Illegal index of ticket options given: " + currentTicketOptionNr);
		
		Ticket ticket = ticketAboutToPurchase;
		TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
		TicketOption ticketOption = ticketAboutToPurchase.getTicketOptions().get(currentTicketOptionNr);
		// The extra data is stored on the option before the backend loads, so the backend sees it.
		if(listenerData != null) {
			ticketOption.setGenericData(listenerData);
		}
		tb.mobileTicketing.loadDataForTicketOption(context, ticket, ticketAboutToPurchase.getTicketOptions().get(currentTicketOptionNr), listener);
	}

	/**
	 * Runs on a new thread. A completed earlier load is cleared first, so a repeated call fetches
	 * afresh instead of returning the cache.
	 */
	@Override
	public void loadPurchasedTickets() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (purchasedTicketsSharedResult.isDone()) {
					MDVLogger.d(LOG_TAG, "Purchased tickets were already loaded...Clearing them from cache...");
					purchasedTicketsSharedResult.reset();
					purchasedTickets.clear();
				}

				for (TicketingBackend tb : ticketingBackends) {
					try {
						// Checked again for each backend. A backend is asked for available
						// tickets, without trip or context, while the available result is still
						// incomplete.
						if(!availableTicketsSharedResult.isDone()) {
							MDVLogger.d(LOG_TAG,
									"Cannot execute complete purchased ticket loading without available tickets...loading availaible tickets...");
							tb.mobileTicketing.loadAvailableTickets(null, null, availableTicketsSharedResult);
						}
						tb.mobileTicketing.loadPurchasedTickets(purchasedTicketsSharedResult);
					} catch (MobileTicketingException e) {
						for (TicketingListener listener : ticketingListeners) {
							listener.onTicketingError(e);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Each category must be an MDVPreferenceCategory whose extra names a registered backend. That
	 * backend's UI then initialises the category.
	 */
	@Override
	public void loadSettings(List<PreferenceCategory> categories) {
		for (PreferenceCategory category : categories) {
			String ticketingBackendName = ((MDVPreferenceCategory) category).getMdvExtra();
			TicketingBackend tb = ticketingBackendsMap.get(ticketingBackendName);
			tb.mobileTicketingUI.initSettings(category);
		}
	}


	public int numberOfItemsInShoppingCart() {
		MDVLogger.d(LOG_TAG, "#tickets in shopping card: " + ticketsInShoppingCart.size());
		return ticketsInShoppingCart.size();
	}

	@Override
	public boolean purchaseRequiresAdditionOptions(Ticket ticket) {
		// A null backend name is refused, since the lookup below needs it.
		if(ticket.getSelectedTicketingBackend() == null)
			throw new IllegalArgumentException("A ticket must have set the selectedTicketingBackend member!");
		TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
		return tb.mobileTicketing.purchaseRequiresAdditionalOptions(ticket);
	}

	/**
	 * Picks the ticket's registered backend, or the only backend when just one exists. Otherwise
	 * it throws on the caller's thread before any thread starts. Example: with two backends and an
	 * unknown name, IllegalArgumentException is thrown.
	 */
	public void purchaseTicket(final Ticket ticket) {
		final MobileTicketing usedBackend;
		
		if(ticketingBackendsMap.containsKey(ticket.getSelectedTicketingBackend())) {
			usedBackend = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend()).mobileTicketing;
		}else if(ticketingBackends.size() == 1) { // if there is only one ticketing backend we can use it
			usedBackend = ticketingBackends.get(0).mobileTicketing;
		}else {
			throw new IllegalArgumentException("A ticket must have set the selectedTicketingBackend member!");
		}
		
		Runnable task = new Runnable() {

			@Override
			public void run() {
				usedBackend
					.purchaseTicket(ticket, new MobileTicketingCallback() {
	
						@Override
						public void ticketPurchased(Ticket ticket) {
							// Uses storageManager's context, so inject must have run before a
							// purchase completes.
							StateManager.getInstance().changeToState(storageManager.getContext().getString(R.string.state_manager_ticket_library));
							// Backends with ticket management append the ticket. Single-purchase
							// backends replace the list with only this ticket. Any other backend
							// leaves the list unchanged.
							if(usedBackend.supportsPurchasedTicketsManagement()) {
								purchasedTickets.add(ticket);
							}else if(usedBackend.singleTicketPurchaseOnly()) {
								purchasedTickets.clear();
								purchasedTickets.add(ticket);
							}
							
							// The ticket leaves the queue before the progress update. The size
							// check below then reflects only the tickets still waiting.
							ticket.clearTicketOptions();
							ticketsToPurchase.remove(ticket);
							
							reorderTickets();
	
							// The code sends progress value 2 with the current list after each
							// purchased ticket, 1 once the queue is empty, and 0 from
							// purchaseTickets at the start.
							currentTicketPurchaseProgressUpdateArgs = new TicketPurchaseProgressUpdateArgs(2, purchasedTickets);
							currentTicketPurchaseProgressUpdateArgs.setPurchasedTicket(ticket);
							for (TicketingListener listener : ticketingListeners) {
								listener.onTicketPurchaseProgressUpdate(currentTicketPurchaseProgressUpdateArgs);
							}
							
							// The next purchase starts from inside this callback through
							// purchaseTicket, which opens its own thread. Example: three queued
							// tickets are bought on three threads, one after another.
							if(ticketsToPurchase.size()>0) {
								Ticket tix = ticketsToPurchase.get(0);
								purchaseTicket(tix);
							}
							else {
								purchasingGoingOn = false;
								currentTicketPurchaseProgressUpdateArgs = new TicketPurchaseProgressUpdateArgs(1);
								for (TicketingListener listener : ticketingListeners) {
									listener.onTicketPurchaseProgressUpdate(currentTicketPurchaseProgressUpdateArgs);
								}
							}
						}
	
						@Override
						public void exceptionThrown(MobileTicketingException ex) {
							ticketsToPurchase.remove(ticket);
							if (ticketsToPurchase.size() > 0) {
								Ticket tix = ticketsToPurchase.get(0);
								purchaseTicket(tix);
							} else {
								purchasingGoingOn = false;
								currentTicketPurchaseProgressUpdateArgs = new TicketPurchaseProgressUpdateArgs(1);
								currentTicketPurchaseProgressUpdateArgs.setException(ex);
								for (TicketingListener listener : ticketingListeners) {
									listener.onTicketPurchaseProgressUpdate(currentTicketPurchaseProgressUpdateArgs);
								}
							}
							// Error and finished events go out after the next purchase has been
							// started, or after the final update.
							for (TicketingListener listener : ticketingListeners) {
								listener.onTicketingError(ex);
								listener.onTicketPurchaseFinished(ticket, ex);
							}
						}
	
						@Override
						public void startIntent(Intent i) {
							MDVLogger.d(LOG_TAG, "POST StartIntentAppEvent");
							for(TicketingListener listener : ticketingListeners) {
								listener.onStartIntent(i);
							}
						}
					});
			}
		};
		Thread t = new Thread(task);
		t.start();
	}
	

	/**
	 * Asks the backend for its matching ticket and appends that ticket's options to a copy. The
	 * options are added to any options the copy already has.
	 */
	@Override
	public Ticket purchaseTicketAgain(Ticket ticket) {
		String selectedBackendName = ticket.getSelectedTicketingBackend();
		TicketingBackend tb = ticketingBackendsMap.get(selectedBackendName);
		Ticket result = tb.mobileTicketing.findTicket(ticket);
		Ticket copy = ticket.copy(); // do not change the content of ticket
		for (TicketOption option : result.getTicketOptions()) {
			copy.addTicketOption(option);
		}
		return copy;
	}

	@Override
	public void purchaseTickets() {
		// Listeners get the starting update before the cart is moved.
		currentTicketPurchaseProgressUpdateArgs = new TicketPurchaseProgressUpdateArgs(0);
		for (TicketingListener listener : ticketingListeners) {
			listener.onTicketPurchaseProgressUpdate(currentTicketPurchaseProgressUpdateArgs);
		}

		purchasingGoingOn = true;
		
		// Cart tickets are appended to the queue, and the cart is then emptied. Listeners see the
		// empty cart before buying begins.
		ticketsToPurchase.addAll(ticketsInShoppingCart);
		ticketsInShoppingCart.clear();
		for (TicketingListener listener : ticketingListeners) {
			listener.onShoppingCartChanged(getTicketsInShoppingCart());
		}
		
		// An empty queue ends at once with the final update, and no thread is started.
		if(ticketsToPurchase.size()>0) {
			purchaseTicket(ticketsToPurchase.get(0));
		}else {
			purchasingGoingOn = false;
			currentTicketPurchaseProgressUpdateArgs = new TicketPurchaseProgressUpdateArgs(1);
			for (TicketingListener listener : ticketingListeners) {
				listener.onTicketPurchaseProgressUpdate(currentTicketPurchaseProgressUpdateArgs);
			}
		}
	}

	@Override
	public void removeTicketFromShoppingCart(Ticket ticket) {
		// List.remove(Object) removes only the first ticket equal to the argument.
		ticketsInShoppingCart.remove(ticket);
		for (TicketingListener listener : ticketingListeners) {
			listener.onShoppingCartChanged(getTicketsInShoppingCart());
		}
	}

	/**
	 * Sorts ascending by validTo, so the ticket that expires first comes first. Each ticket needs
	 * a non-null validTo.
	 */
	protected void reorderTickets() {
		Collections.sort(purchasedTickets, new Comparator<Ticket>() {

		
			@Override	
			public int compare(Ticket t1, Ticket t2) {
				return t1.getValidTo().compareTo(t2.getValidTo());
			}
			
		});
	}

	@Override
	public void saveSettings(List<PreferenceCategory> categories, SharedPreferences prefs) {
		// Uses the same category-to-backend lookup as loadSettings, calling initSettings on that
		// backend's UI.
		for (PreferenceCategory category : categories) {
			String ticketingBackendName = ((MDVPreferenceCategory) category).getMdvExtra();
			TicketingBackend tb = ticketingBackendsMap.get(ticketingBackendName);
			tb.mobileTicketingUI.initSettings(category);
		}
	}

	@Override
	public void setDisplayedTicket(Ticket ticket) {
		displayedTicket = ticket;
	}

	@Override
	public void setTicketAboutToPurchase(Ticket ticket) {
		ticketAboutToPurchase = ticket;
	}

	/**
	 * Replaces only the list. The name map must be kept consistent through
	 * setTicketingBackendsMap.
	 */
	public void setTicketingBackends(List<TicketingBackend> ticketingBackends) {
		this.ticketingBackends = ticketingBackends;
	}

	public void setTicketingBackendsMap(
			Map<String, TicketingBackend> ticketingBackendsMap) {
		this.ticketingBackendsMap = ticketingBackendsMap;
	}

	/**
	 * True only when every backend's UI asks for the button bar, and true with no backends.
	 */
	@Override
	public boolean showButtonbarOnAdditionalTicketOptionsActivity() {
		boolean ret = true;
		for (TicketingBackend tb:ticketingBackends) {
			if(ret && tb.mobileTicketingUI.showButtonbarOnAdditionalticketOptionsView()) {
				ret = true;
			}else 
			{
				ret = false;
				break;
			}
		}
		return ret;
	}

	@Override
	public boolean supportsPurchasedTicketsManagement(
			String selectedTicketingBackend) {
		// A given name checks only that registered backend. A null name returns true as soon as
		// any backend supports management.
		if(selectedTicketingBackend != null) {
			MobileTicketing ct = ticketingBackendsMap.get(selectedTicketingBackend).mobileTicketing;
			return ct.supportsPurchasedTicketsManagement();
		}else {
			for (TicketingBackend tb : ticketingBackends) {
				if(tb.mobileTicketing.supportsPurchasedTicketsManagement()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Tears down every backend and the storage manager, so the next inject sets storage up again.
	 * The shared results are nulled, so the load methods need inject before they run again.
	 * Backends stay registered.
	 */
	@Override
	public void teardown() {
		for (TicketingBackend tb : ticketingBackends) {
			tb.mobileTicketing.teardown();
		}
		if(storageManager != null)
			storageManager.teardown();
		
		storageManager = null;
		ticketingListeners.clear();
		availableTicketsOfTrip.clear();
		purchasedTickets.clear();
		purchasedTicketsSharedResult = null;
		availableTicketsSharedResult = null;
	}
	
	
	/**
	 * Clears the cache and resets the available result, so the next loadAvailableTickets goes back
	 * to the backends. The shared result must exist, meaning inject has run.
	 */
	@Override
	public void trafficNetworkChanged(Context context) {
		availableTicketsOfTrip.clear();
		availableTicketsSharedResult.reset();
		for (TicketingBackend backend : ticketingBackends) {
			backend.mobileTicketing.trafficNetworkChanged(context);
		}
	}

	@Override
	public void updateTicketOptions(Ticket ticket) {
		TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
		tb.mobileTicketing.updateTicketOptions(ticket);
	}

	@Override
	public boolean userIsAllowedToUseTicketingSystem(String ticketingBackend) {
		TicketingBackend tb = ticketingBackendsMap.get(ticketingBackend);
		return tb.mobileTicketing.userIsAuthenticated();
	}

	/**
	 * onStarted is called before the backend is asked. onFinished follows when the backend calls
	 * ticketOptionsVerified with its verdict.
	 */
	@Override
	public void verifyTicketOptions(final Ticket ticket, final IGenericProgressListener listener) {
		listener.onStarted();
		
		TicketingBackend tb = ticketingBackendsMap.get(ticket.getSelectedTicketingBackend());
		tb.mobileTicketing.ticketOptionsAreValid(ticket, new MobileTicketingCallback() {
			@Override
			public void ticketOptionsVerified(Ticket verifiedTicket, Boolean valid,
					String message) {
				listener.onFinished(valid, message);
			}			
		});
		
	}


	/**
	 * Both shared results are created in inject and nulled in teardown. Methods that use them need
	 * inject to have run.
	 */
	AvailableTicketsSharedResult availableTicketsSharedResult;
	PurchasedTicketsSharedResult purchasedTicketsSharedResult;

	/**
	 * Set by setTicketAboutToPurchase and read by loadDataForTicketOption.
	 */
	Ticket ticketAboutToPurchase = null;

	Ticket displayedTicket = null;
	
	/** @deprecated do not use dummies
	 */
	@Deprecated
	Trip dummyAvailableTrip = new Trip();
}
