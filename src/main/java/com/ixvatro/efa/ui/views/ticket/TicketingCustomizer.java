/*
 * Provides the default ticket behaviour for trip screens. It builds one trip ticket by summing
 * partial-trip fares, fills trip summary views with ticket views and purchase buttons, sets the
 * ticket label text of a trip row, and starts the ticket list activities. Nearly every decision
 * reads flags from the AppConfig singleton, so the same trip can render differently under
 * different configuration. createTripTicketForTrip calls back through AppConfig's
 * Ticketing_Customizer instead of this, so a configured customizer instance chooses the key and
 * the base ticket. The remaining boolean and void methods are default hooks that return false or
 * true, or do nothing.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.template.TicketListActivity;
import com.ixvatro.template.TicketListPlainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods are public or protected and non-final, so a subclass can replace any single behaviour
 * while keeping the other defaults.
 */
public class TicketingCustomizer {

	/**
	 * Base ticket for createTripTicketForTrip, which adds partial-trip fares onto the starting
	 * fare of 0. getPriceText and getTicketTextForPartialTrip look for the same "SINGLE_TICKET"
	 * key.
	 */
	public Ticket createEmptyTripTicketFromPartialTrips(){
		Ticket t = new Ticket();
		t.setName(I18n.get( "Ticket.SINGLE_TICKET"));
		t.setKey("SINGLE_TICKET");
		t.setFare(0);
		return t;
	}
	
	/**
	 * Returns null when no key is configured or when the number of partial trips that contributed
	 * a fare differs from the size of ticketsOfPartialTrips. Example: three partial trips, one of
	 * them an artificial interchange, and the other two each having a matching ticket of 2.50 and
	 * 3.00. With a map of two entries the result has fare 5.50; with three entries it is null.
	 * Only the map's size is used, not its contents.
	 */
	public Ticket createTripTicketForTrip(Trip trip, HashMap<Integer,ArrayList<Ticket>> ticketsOfPartialTrips){
		//1. get key of most important ticket
		String ticketKey = AppConfig.getInstance().Ticketing_Customizer.getMostImportantTicketKey(trip);
		// Without a key no partial ticket can be selected, so there is no trip ticket.
		if(ticketKey ==null) return null;
		
		//2. create new ticket based on this information
		Ticket t = AppConfig.getInstance().Ticketing_Customizer.createEmptyTripTicketFromPartialTrips();
		
		//3. add up fares of this ticket from the partial trips
		int addedPartials=0;
		// Each counted partial trip adds at most one fare, so addedPartials can never exceed the
		// number of partial trips.
		for(PartialTrip pt:trip.getPartialTrips()){
			//we don't have to add the fare of the artificial interchanges nor the individual transport
			if(pt.isArtificialInterchange()||pt.isIndividualTransport()) continue;
			
			//add proper ticket to our trip ticket
			for(Ticket tt:pt.getTickets()){
				//invalid tickets - skip
				if(tt.getFare() < 0 ) continue;
				// A ticket with a null key matches any key. Otherwise this is a substring test, so
				// the key "SINGLE" also matches "SINGLE_TICKET_ADULT".
				if(tt.getKey()==null || tt.getKey().contains(ticketKey)){
					//found ours
					float newFare = t.getFare() + tt.getFare();
					t.setFare(newFare);
					addedPartials++;
					// Stops after the first match so a partial trip is not counted twice.
					break;
				}
			}
		}
		// Counts must match exactly, so one partial trip without a matching ticket discards the
		// whole sum.
		if(addedPartials == ticketsOfPartialTrips.size())
			return t;
		else
			return null;
	}
	
	/**
	 * Default implementation that places plain ticket views into parent. More sophisticated logic, e.g. adding the ticket views to a list does not work here.
	 * @return True if the trip has at least one ticket.
	 */
	public boolean fillTicketSummaryViewForTrip(Context c, Trip t, View parent, View.OnClickListener ticketListener, View.OnClickListener purchaseListener){
		// No tickets: nothing is added to parent and false is returned.
		if(t.getTickets().size()>0){
			LinearLayout ll = new LinearLayout(c);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,0.1f));
			ll.setOrientation(LinearLayout.VERTICAL);
			// Inside this branch the list has at least one ticket, so count is always 1. The
			// non-identifier branch therefore looks only at the first ticket, and the hint below
			// appears when there are two or more tickets.
			int count=t.getTickets().size()>1 ? 1 : t.getTickets().size();
			boolean isPurchasable = false;
	        // With a single-ticket identifier configured, a view is built for every ticket whose
	        // name contains it, not only for the first ticket.
	        if (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null) {
	            for (Ticket tl : t.getTickets()) {
	                if (tl.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)) {
	                	// isPurchasable keeps the result for the last ticket checked; the hint
	                	// block below reuses it.
	                	isPurchasable = checkPurchasability(tl);
						
						TicketView tv= new TicketView(c, R.style.EfaView, R.layout.ticket_view_tripsummary);
						tv.setTicket(tl);
						
						
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity=Gravity.CENTER_VERTICAL;
						tv.setLayoutParams(lp);
						tv.setPadding(10, 10, 10, 10);
						ll.addView(tv);
						// Views reach the screen only when parent is a ViewGroup; any other parent
						// leaves them detached.
						if(parent instanceof ViewGroup)((ViewGroup)parent).addView(ll);
						
						tv.setOnClickListener(ticketListener);
						

						// The cart button appears only when the flag is set and the ticket passes
						// checkPurchasability. Its clicks go to purchaseListener, while clicks on
						// the ticket view go to ticketListener.
						if(AppConfig.getInstance().TicketView_ShowShoppingCartIcon && isPurchasable){
							ImageButton ib = new ImageButton(c);
							LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
							lp1.gravity=Gravity.CENTER;
							ib.setScaleType(ScaleType.CENTER_INSIDE);
							ib.setLayoutParams(lp1);
							ib.setContentDescription(c.getString(R.string.purchase));
							ib.setImageResource(R.drawable.tripview_shopping_cart);
							ib.setOnClickListener(purchaseListener);
							// Removes the default button background so only the cart image is
							// drawn.
							ib.setBackgroundDrawable(null);
							if(parent instanceof ViewGroup)((ViewGroup)parent).addView(ib);

						}
	                }
	             }
	        }
	        else{
				for(int i=0;i<count;i++){
					Ticket tl = t.getTickets().get(i);
					// A first ticket with fare 0 or less gets no view. The method still returns
					// true.
					if (tl.getFare()>0) {
					
						isPurchasable = checkPurchasability(tl);
						
						TicketView tv= new TicketView(c, R.style.EfaView, R.layout.ticket_view_tripsummary);
						tv.setTicket(tl);
						
						
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity=Gravity.CENTER_VERTICAL;
						tv.setLayoutParams(lp);
						tv.setPadding(10, 10, 10, 10);
						ll.addView(tv);
						if(parent instanceof ViewGroup)((ViewGroup)parent).addView(ll);
						
						tv.setOnClickListener(ticketListener);
						
	
						if(AppConfig.getInstance().TicketView_ShowShoppingCartIcon && isPurchasable){
							ImageButton ib = new ImageButton(c);
							LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
							lp1.gravity=Gravity.CENTER;
							ib.setScaleType(ScaleType.CENTER_INSIDE);
							ib.setLayoutParams(lp1);
							ib.setContentDescription(c.getString(R.string.purchase));
							ib.setImageResource(R.drawable.tripview_shopping_cart);
							ib.setOnClickListener(purchaseListener);
							ib.setBackgroundDrawable(null);
							if(parent instanceof ViewGroup)((ViewGroup)parent).addView(ib);

						}
					}
				}
			}
			// The hint is added to ll, so it is visible only if ll was attached to parent earlier.
			if(AppConfig.getInstance().TripView_ShowTicketListHint && count<t.getTickets().size()){
				LinearLayout lli = new LinearLayout(c);
				lli.setOrientation(LinearLayout.HORIZONTAL);
				lli.setLayoutParams(new WindowManager.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				TextView tv = new TextView(c);
				tv.setPadding(10, 0, 0, 20);
				tv.setText(I18n.get("ClickForMoreTicketInfo"));
				tv.setOnClickListener(ticketListener);
				lli.addView(tv);
				ll.addView(lli);
				
				// A plain cart image is used instead when the cart-button flag is off but
				// ticketing backends exist. Its clicks go to ticketListener.
				if(!AppConfig.getInstance().TicketView_ShowShoppingCartIcon && AppConfig.getInstance().Ticketing_Backends != null && AppConfig.getInstance().Ticketing_Backends.length > 0 && isPurchasable){
					ImageView tv2 = new ImageView(c);
					tv2.setContentDescription(c.getString(R.string.purchase));
					tv2.setImageResource(R.drawable.shopping_cart);
					tv2.setPadding(10, 2, 40, 25);
					tv2.setOnClickListener(ticketListener);
					lli.addView(tv2);
				
				}
			}

			// Returns true whenever the trip has tickets, even if no view was created.
			return true;
		}
		else return false;
	}
	
	/**
	 * Default implementation: the first ticket or ticket combination of the trip.
	 */
	public Ticket getMostImportantTicket(Trip trip) {
		// Relies on at least one ticket or combination being present.
		return trip.getTicketsOrTicketCombinations().get(0);
	}

	public Ticket getMostImportantTicket(TripEvent trip) {
		return trip.getTickets().get(0);
	}
	
	public Ticket getMostImportantTicket(PartialTrip trip) {
		return trip.getTickets().get(0);
	}
	
	/**
	 * Default ignores the trip and returns the configured key. createTripTicketForTrip returns
	 * null when this key is null.
	 */
	public String getMostImportantTicketKey(Trip trip) {
		return AppConfig.getInstance().TripCalculation_PartialTripTripTicketKey;
	}
	
	/**
	 * Default implementation: use formatted fare
	 */
	public String getPriceText(Ticket t, Map<String, List<Ticket>> ticketMap){
		// The touched-zones suffix is added only for the "SINGLE_TICKET" key and only when a zones
		// name is configured, giving "<fare> (<zones>)".
		String fare = t.getFormattedFare();
		if (AppConfig.getInstance().Ticket_TouchedZonesName != null && t.getKey().equals("SINGLE_TICKET"))
			fare += " (" + t.getTouchedZones() + ")";
		
		return fare;
	}

	/**
	 * companion4 implementation
	 */
	public void refreshTicketInfoCompanion4(View v, Trip trip) {
		// When the flag is off the whole view is hidden and the trip is not read.
		if (AppConfig.getInstance().TripView_ShowTicketView){
			TextView ticket_label = (TextView) v.findViewById(R.id.trip_view_ticket);
			v.setVisibility(View.VISIBLE);
			// An error-code ticket takes precedence over any price display.
			Ticket t = getErrorCodeTicket(trip);
			if (t != null) {
				String errorCode = t.getAttribute(AppConfig.getInstance().Ticketing_Error_Code_Key);
				String errorCodeText = I18n.get(errorCode);
				// A result equal to the code, ignoring case, is treated as a missing translation,
				// and the generic "no purchasable tickets" text is shown instead.
				if(!errorCodeText.equalsIgnoreCase(errorCode)){
					ticket_label.setText(errorCodeText);
				}
				else{
					ticket_label.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
				}
				ticket_label.setText(ticket_label.getText()+"  ");
				ticket_label.setCompoundDrawablePadding(10);
			}
			else if(trip.getTickets().size()>0){
				//show price only if available
				if (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null) {
	            	// Every matching ticket rewrites the label, so the last match in list order
	            	// decides the text.
	            	for (Ticket tl : trip.getTickets()) {
	            		if (tl.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)) {
	            			if(tl!=null && tl.getFare()>=0){
	            				if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
	            					String units = tl.getUnits();
	                        	
	                        		// Example: units "Zone A" gives "Zone A / <fare>  "; empty or
	                        		// null units give "<fare>  ".
	                        		if (units != null && units.length() > 0) units = units + " / ";
	                        		else units = "";
	                        	
	                        		ticket_label.setText(units + tl.getFormattedFare()+"  ");
	                        	} else if (AppConfig.getInstance().TripView_ShowTicketButton) {
	                        		ticket_label.setText(tl.getFormattedFare());
	                        	} else {
	                        		ticket_label.setText(tl.getFormattedFare()+"  ");
	                        	}
	            				
	            				if (AppConfig.getInstance().TripView_ShowTicketName) {
	                        		TextView ticket_info = (TextView) v.findViewById(R.id.trip_view_ticket_info);
	                        		ticket_info.setText(tl.getName());
	                        	}
	            				
	            				if(AppConfig.getInstance().TripView_ShowShoppingCartIcon){
	                        		ticket_label.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.tripview_shopping_cart,0);
	            				}
	            			}
	            			else{
	            				ticket_label.setText("");
	            			}
	            		}
	            	}
	            } else {
	            	// Without an identifier, the first ticket or combination from
	            	// getMostImportantTicket is shown.
	            	Ticket tl = getMostImportantTicket(trip);
	            	if(tl!=null && tl.getFare()>=0){
		            	if (AppConfig.getInstance().TripView_ShowTicketsUnitName) {
		            		String units = tl.getUnits();
		            	
		            		if (units != null && units.length() > 0) units = units + " / ";
		            		else units = "";
		            	
		            		ticket_label.setText(units + tl.getFormattedFare()+"  ");
		            	} else if (AppConfig.getInstance().TripView_ShowTicketButton) {
		            		ticket_label.setText(tl.getFormattedFare());
		            	} else {
		            		ticket_label.setText(tl.getFormattedFare()+"  ");
		            	}
		            	
		            	if (AppConfig.getInstance().TripView_ShowTicketName) {
		            		TextView ticket_info = (TextView) v.findViewById(R.id.trip_view_ticket_info);
		            		ticket_info.setVisibility(View.VISIBLE);
		            		ticket_info.setText(tl.getName());
		            	}
		            	if(AppConfig.getInstance().TripView_ShowShoppingCartIcon){
		            		ticket_label.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.tripview_shopping_cart,0);
	            		}
	            	}
	            	else{
	            		ticket_label.setText("");
	            	}
	            }
			}
			else if(!trip.isIndividualTransportTrip() && trip.getTickets().size()==0 && AppConfig.getInstance().TripView_ShowShoppingCartIcon)
			{
				
	            ticket_label.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
	            ticket_label.setText(ticket_label.getText()+"  ");
			}
			else
			{  
				// Both branches set the same unavailable text.
				if (AppConfig.getInstance().TripView_ShowTicketButton) {
					ticket_label.setText(ContextProvider.getInstance().getContext().getString(R.string.ticket_unavailable));
				} else {
					ticket_label.setText(ContextProvider.getInstance().getContext().getString(R.string.ticket_unavailable));
				}
			}
		}
		else
		{
			v.setVisibility(View.GONE);
		}
	}
	
	
	
	public void refreshTicketInfo(View v, Trip trip){
		TextView ticket_label;
		
		// Button extends TextView, so one variable serves either layout variant.
		if (AppConfig.getInstance().TripView_ShowTicketButton) {
			ticket_label = (Button) v.findViewById(R.id.trip_view_ticket_button);
		} else {
			ticket_label = (TextView) v.findViewById(R.id.trip_view_ticket);
		}
		v.setVisibility(View.VISIBLE);

		
		// A trip that is already covered shows a fixed zero price instead of a ticket fare.
		if (trip.getTicketsOrTicketCombinations().size() > 0) {
			if (trip.isTripCovered()){ 
				ticket_label.setText("0,00 €");

			} else { 
				Ticket t = null;
				t =  getMostImportantTicket(trip);
				if(t!=null && t.getFare()>=0)
				{
					// A "+ " prefix is added when ticket combinations exist. The coverage test
					// repeats the outer check and is always true here.
					if(trip.getTicketCombinations().isEmpty() && !trip.isTripCovered())
					{
						ticket_label.setText(t.getFormattedFare());
					}
					else
					{
						ticket_label.setText("+ " + t.getFormattedFare());
					}
				}
				else{
					ticket_label.setText("");
				}
			}
		}
		else if(!trip.isIndividualTransportTrip() && AppConfig.getInstance().TripView_ShowShoppingCartIcon){
			ticket_label.setText(R.string.ticketing_no_purchasable_tickets_of_trip);
			ticket_label.setText(ticket_label.getText()+"  ");
			// The "no cart" icon signals that the trip has nothing to buy.
			ticket_label.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.tripview_no_shopping_cart,0);
		} else if (AppConfig.getInstance().TripView_ShowTicketButton) {
			ticket_label.setText(ContextProvider.getInstance().getContext().getString(R.string.ticket_unavailable));
		} else {
			// The view is hidden only when there are no tickets and neither flag applies.
			v.setVisibility(View.GONE);
		}
	}

	public void showTicketing(Activity a) {
        Intent i_tickets = new Intent(a.getApplicationContext(), TicketListActivity.class);
        // Sets the "TripSelected" extra with a fixed value.
        i_tickets.putExtra("TripSelected", "foo");
        a.startActivity(i_tickets);
    }
	
	
	public void showTicketList(Activity a) {
		// Starts the plain list without extras, unlike showTicketing.
		Intent i = new Intent(a.getApplicationContext(), TicketListPlainActivity.class);
        a.startActivity(i);
	}

    /**
	 * A ticket is purchasable if no purchasable networks are configured or its traffic network is one of them.
	 */
	protected boolean checkPurchasability(Ticket ticket) {
        // No network list configured means there is no restriction, so every ticket counts as
        // purchasable.
        if (AppConfig.getInstance().Ticketing_PurchasableNetworks == null) {
            return true;
        } else {
            return AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(ticket.getTrafficNetworkId());
        }
	}


	/**
	 * Get a ticket that holds an error code: the first ticket whose name equals the configured error code key, or null.
	 */
	public static Ticket getErrorCodeTicket(Trip trip) {
		for(Ticket t : trip.getTickets())
		{
			// Matches the ticket name against the error code key, ignoring case.
			// refreshTicketInfoCompanion4 then reads that ticket's attribute under the same key.
			if(AppConfig.getInstance().Ticketing_Error_Code_Key.equalsIgnoreCase(t.getName()))
				return t;
		}
		return null;
	}

	public boolean shouldShowTickets(Trip trip) {
		// Returns false for a null trip instead of throwing.
		return (trip != null && trip.getTickets().size() > 0);
	}

	/**
	 * Default hook: returns false without changing the lists.
	 */
	protected boolean customizeTicketZones(List<Ticket> tickets, List<Ticket> touchedZoneTickets, Trip t) {
		return false;
	}
	
	public View showPartialTripTicketsInDetails(Context c,TripEvent tr){
		//for now only show Ticket name and price
		TextView tv = new TextView(c);
		// Top padding of 5dp and right padding of 8dp, converted to pixels for the current screen
		// density.
		tv.setPadding(0, UIHelper.convertDpToPixelAsInt(5, c), UIHelper.convertDpToPixelAsInt(8, c), 0);
		String ticketText = getTicketTextForPartialTrip(tr);
		// An empty text means no single ticket was found. The method then returns null, so callers
		// must check for null.
		if(ticketText.equals(""))
			return null;
		else
			tv.setText(ticketText);
		// getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
		// scaling it a second time.
		float textSize = c.getResources().getDimension(R.dimen.text_size_secondary);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tv.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
		return tv;
	}
	
	private String getTicketTextForPartialTrip(TripEvent tr){
		Ticket t = null;
		// Selection follows fillTicketSummaryViewForTrip: the name must contain the configured
		// identifier; otherwise the key must equal "SINGLE_TICKET", ignoring case. The first match
		// wins in both cases.
		if(AppConfig.getInstance().Ticket_SingleTicketIdentifier!=null){
			for(Ticket to:tr.getTickets()){
				if(to.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)){
					t=to;
					break;
				}
			}
		}
		else{
			for(Ticket to:tr.getTickets()){
				if("SINGLE_TICKET".equalsIgnoreCase(to.getKey())){
					t=to;
					break;
				}
			}
		}
		if(t==null)
			return "";
		else
			return t.getName()+": "+t.getFormattedPrice();
		
	}
	
	/**
	 * Default hook: returns false and leaves the ticket unchanged.
	 */
	public boolean customizeTicketName(Ticket ticket) {
		return false;
	}
	
	/**
	 * Default hook: shows every ticket regardless of the list.
	 */
	public boolean shouldTicketBeShown(List<Ticket> ticketList, Ticket currentTicket) {
		return true;
	}

	protected void customizeNonPurchasableTicketInteraction(View view, Ticket ticket) {
		//can be overridden by subclasses
	}

}
