package com.ixvatro.efa.ticketing.eosuptradelib;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

/**
 * UI of the shop library backend. The library shows tickets and handles sign-in in its own
 * screens, so the details view holds the ticket's title only and there is no welcome dialog.
 */
public class RendaViaLibTicketingUI extends MobileTicketingUI {

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback ticketDetailsViewCallback) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		TicketingUIHelper.addTitleView(linearLayout, ticket.getTitle(), false);
		return linearLayout;
	}

	@Override
	public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
		return null;
	}
}
