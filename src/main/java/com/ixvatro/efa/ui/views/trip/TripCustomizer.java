package com.ixvatro.efa.ui.views.trip;

import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;

/**
 * Base class for customizing the {@link TripView} appearance.
 *
 */
public class TripCustomizer {
	
	/**
	 * Implement this method to add TripView (or in derived classes TripExtendedView)
	 * specific attributes according to TripEvent content.
	 * @param event
	 */
	public void addSpecialAttributes(TripEvent event){
		
	}
	
	/**
	 * Shows the fare of the trip's first ticket in the given {@link TextView},
	 * a no-tickets hint, or hides the view.
	 * 
	 * @param etTicket the view to fill
	 * @param trip the trip whose tickets are shown
	 */
	public void refreshTicketInfo(TextView etTicket, Trip trip){
		
		// Made visible first because the view may have been hidden by an earlier call, for example
		// on a recycled row.
		etTicket.setVisibility(View.VISIBLE);
		etTicket.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if (trip.getTickets().size() > 0) {
			{
				// only the first ticket is shown
				Ticket ticket = trip.getTickets().get(0);

				// A negative fare clears the text but leaves the view visible.
				if (ticket.getFare() >= 0) {
					StringBuilder feeText = new StringBuilder();
					if (AppConfig.getInstance().TripView_ShowTicketsUnitName){
						String unitName = ticket.getUnits();
						// A null or empty unit name leaves only the fare. Otherwise the result is
						// the unit name, " / ", then the fare.
						if (unitName != null && unitName.length() > 0)
							feeText.append(unitName).append(" / ");
						feeText.append(ticket.getFormattedFare());
					} else {
						feeText.append(ticket.getFormattedFare());
					}
					// The two trailing spaces keep a gap before the cart icon drawn on the right.
					feeText.append("  ");
					etTicket.setText(feeText.toString());

					if (AppConfig.getInstance().TripView_ShowShoppingCartIcon)
						etTicket.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.tripview_shopping_cart, 0);
				}
				else {
					etTicket.setText("");
				}
			}
		} else {
			// The no-tickets hint is shown only for trips that are not individual transport, and
			// only when the cart icon is enabled. In every other case the view is hidden.
			if (!trip.isIndividualTransportTrip()
					&& trip.getTickets().size() == 0
					&& AppConfig.getInstance().TripView_ShowShoppingCartIcon) {
				etTicket.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
				// Adds the same two-space gap before the icon as the fare text.
				etTicket.setText(etTicket.getText() + "  ");
				etTicket.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.tripview_no_shopping_cart, 0);
			} else	{
    			etTicket.setVisibility(View.GONE);
			}	
		}
		
	}
	
	/**
	 * Implement this method to list the categories that should display an icon in front
	 * @return the properties to show an icon
	 */
	public ArrayList<String> getPropertiesToShowIconsFor(){
		// A new empty list on each call, so by default no category shows an icon and callers may
		// modify the result.
		return new ArrayList<String>();
	}
}
