/*
 * Declares what screens call on the ticketing layer: listener registration, cart handling,
 * purchase, stored tickets, view factories and settings. Most loading and purchasing methods
 * return nothing, so their outcomes can only come back through TicketingListener callbacks. A
 * screen must therefore register with addTicketingListener before it starts such work and
 * unregister with removeTicketingListener afterwards.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;
import java.util.Map;

/**
 * The ticketing facade the screens use: catalogue, shopping cart, purchase, stored tickets and
 * settings over all configured ticketing backends. TicketingManager.getInstance() gives it.
 */
public interface ITicketingManager {

	/** What the user may do with a purchased ticket. */
	enum TicketActions {
		/**
		 * These are the elements of the list that getTicketActions returns for a ticket.
		 */
		DELETE, REPURCHASE
	}

	/** Told about ticketing events; all calls come on the thread that caused them. */
	interface TicketingListener {
		void onAuthenticationStatusChange(boolean isAuthenticated);

		void onAvailableTicketsLoaded(List<Ticket> availableTickets);

		void onPurchasedTicketsLoaded(List<Ticket> purchasedTickets);

		void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> items);

		void onStartIntent(Intent intent);

		void onTicketingError(MobileTicketingException exception);

		void onTicketPlacedInShoppingCart();

		/**
		 * Takes both a ticket and an exception, so one callback can report a purchase whether it
		 * succeeded or failed.
		 */
		void onTicketPurchaseFinished(Ticket purchasedTicket, MobileTicketingException exception);

		void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs args);
	}

	void addTicketingListener(TicketingListener listener);

	void removeTicketingListener(TicketingListener listener);

	boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket);

	void addToCart(Ticket ticket);

	void clearShoppingCart();

	/**
	 * Apart from the returned dialog, the only way the login's outcome comes back here is the
	 * AuthenticatorCallback passed in.
	 */
	Dialog createAuthenticationView(Context appContext, AuthenticatorCallback callback, Ticket ticket);

	View createGenericTicketPurchaseButton(Context context, List<Ticket> ticketsToPurchase);

	View createHeaderViewForTickets(Context context, List<Ticket> tickets);

	List<PreferenceCategory> createPreferenceCategories(Context context, PreferenceScreen preferenceScreen);

	LinearLayout createShoppingCartDisclaimerView(Context context);

	View createTicketOptionsView(Context context, Ticket ticket, AdditionalTicketOptionCallback callback);

	LinearLayout createTicketView(Context context, Ticket ticket, MobileTicketingUI.TicketDetailsViewCallback callback);

	void deletePurchasedTicket(Ticket ticket);

	boolean displayTicketAfterPurchase(Ticket ticket);

	boolean genericAvailableTicketsPresent();

	Ticket getDisplayedTicket();

	Ticket getTicketAboutToPurchase();

	List<TicketActions> getTicketActions(Ticket ticket);

	List<TicketingManager.TicketingBackend> getTicketingBackends();

	List<ShoppingCart.ShoppingCartItem> getTicketsInShoppingCart();

	/**
	 * Sets the manager up with the application context. It is the only method here declared to
	 * throw the checked MobileTicketingException, so callers must handle that failure.
	 */
	void inject(Context appContext) throws MobileTicketingException;

	boolean isPurchasingGoingOn();

	boolean isTicketingEnabled();

	boolean isTicketOptionEnabled(Ticket ticket, TicketOption ticketOption);

	/**
	 * Returns nothing. In this interface, the only way a list of available tickets comes back is
	 * TicketingListener.onAvailableTicketsLoaded.
	 */
	void loadAvailableTickets(Trip trip, Context context);

	/**
	 * currentTicketOptionNr selects the option whose data is loaded. The data goes to the given
	 * loader listener, not to TicketingListener.
	 */
	void loadDataForTicketOption(Context context, int currentTicketOptionNr, GenericCollectionLoaderListener listener, Map<String, String> listenerData);

	void loadPurchasedTickets();

	void loadSettings(List<PreferenceCategory> categories);

	boolean purchaseRequiresAdditionOptions(Ticket ticket);

	Ticket purchaseTicketAgain(Ticket ticket);

	/**
	 * Takes no tickets, so what it buys must come from state the manager already holds.
	 */
	void purchaseTickets();

	void removeTicketFromShoppingCart(Ticket ticket);

	void saveSettings(List<PreferenceCategory> categories, SharedPreferences prefs);

	void setDisplayedTicket(Ticket ticket);

	void setTicketAboutToPurchase(Ticket ticket);

	boolean showButtonbarOnAdditionalTicketOptionsActivity();

	boolean supportsPurchasedTicketsManagement(String selectedTicketingBackend);

	void teardown();

	void trafficNetworkChanged(Context context);

	void updateTicketOptions(Ticket ticket);

	boolean userIsAllowedToUseTicketingSystem(String ticketingBackend);

	/**
	 * Returns nothing. The verification is reported only through the given progress listener.
	 */
	void verifyTicketOptions(Ticket ticket, IGenericProgressListener listener);
}
