/*
 * Lets a ticketing backend supply its own views. Subclasses must build the ticket details layout
 * and a welcome dialog; every other hook has a default that returns null, false or true, or does
 * nothing. Taps to delete or repurchase on the details view are reported through
 * TicketDetailsViewCallback.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

public abstract class MobileTicketingUI {
	
	public abstract LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback ticketDetailsViewCallback);
	
	public abstract Dialog generateWelcomeView(final Context context, final AuthenticatorCallback callback);
	
	public boolean showButtonbarOnAdditionalticketOptionsView() {
		return true;
	}
    
	public boolean additionalTicketOptionsFooterViewEnabled(Ticket ticket) {
		return false;
	}
	
	/**
	 * These view builders return null unless a subclass overrides them.
	 */
	public View generateAvailableTicketsListHeaderView(Context context, List<Ticket> availableTickets) {
		return null;
	}

	public View generateCommonPurchaseView(Context context, List<Ticket> availableTickets) {
		return null;
	}
	
	public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen root) {
		return null;
	}
	
	public LinearLayout generateShoppingCartDisclaimer(Context context) {
		return null;
	}
	
	public View generateAdditionalTicketOptionsView(Context context, Ticket ticket, AdditionalTicketOptionCallback callback) {
		return null;
	}
	
	public void initSettings(PreferenceCategory category) {};
	
	/**
	 * Passed to generateTicketDetailsView; each method receives the tapped view and the ticket it
	 * concerns.
	 */
	public interface TicketDetailsViewCallback {
		public void onTicketDetailsActionDeleteTicket(View v, Ticket ticket);
		public void onTicketDetailsActionRepurchaseTicket(View v, Ticket ticket);
	}
	
}
