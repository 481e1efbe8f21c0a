package com.ixvatro.efa.ticketing;

import android.view.View;

import com.ixvatro.efa.basic.Ticket;

/**
 * Handles a click on one of a ticket's additional options in the options view.
 */
public interface AdditionalTicketOptionCallback {

	void onAdditionalTicketOptionClicked(View view, Ticket ticket);
}
