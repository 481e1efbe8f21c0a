/*
 * Builds the views for this backend: it gives no welcome or details view, adds date and time
 * pickers for three ticket uids, and adds a cart button that starts purchase through
 * TicketingManager. The pickers write the chosen moment into the ticket's validFrom, which
 * SBBMobileTicketing.purchaseTicket then reads as the travel date or search time.
 */
package com.ixvatro.efa.ticketing.sbbmobile;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AdditionalTicketOptionCallback;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.Calendar;
import java.util.List;

public class SBBMobileTicketingUI extends MobileTicketingUI {

	/**
	 * Supplies the backend name that the cart button writes into the ticket it buys.
	 */
	SBBMobileTicketing ticketing;
	
	public SBBMobileTicketingUI(SBBMobileTicketing ticketing) {
		this.ticketing = ticketing;
	}
	
	@Override
	public Dialog generateWelcomeView(Context applicationContext,
			AuthenticatorCallback callback) {
		return null;
	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket ticket,
			Context applicationContext, TicketDetailsViewCallback callback) {
		return null;
	}

	/**
	 * The picker starts at cal's date. Each change writes year, month (zero-based in both Calendar
	 * and DatePicker) and day into cal and copies cal into validFrom. The time fields in cal are
	 * kept, so a time picker sharing the same cal keeps its part.
	 */
	protected void addDatePicker(final LinearLayout container, final Calendar cal, final Ticket ticket) {
		
		DatePicker datePicker = new DatePicker(container.getContext());
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				ticket.setValidFrom(cal.getTime());
				
			}
		});
		container.addView(datePicker);
	}
	
	/**
	 * Uses a 24-hour view, and only hour and minute change, so seconds stay as they were when cal
	 * was created.
	 */
	protected void addTimePicker(final LinearLayout container, final Calendar cal, final Ticket ticket) {
		
		TimePicker dateTime = new TimePicker(container.getContext());
		dateTime.setIs24HourView(true);
		dateTime.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		dateTime.setCurrentMinute(cal.get(Calendar.MINUTE));
		
		dateTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				ticket.setValidFrom(cal.getTime());
				
			}
		});
		
		container.addView(dateTime);
	}

	@Override
	public View generateAdditionalTicketOptionsView(Context context,
			final Ticket ticket, AdditionalTicketOptionCallback callback) {
		
		// getUid must be non-null here, since equals is called on it directly.
		if (ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_TAGESTICKET) || ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_TAGESTICKET_ZENTRUM)) {
			
			final LinearLayout container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setPadding(10, 10, 10, 10);
			
			// validFrom is written only when the user moves a picker; an untouched picker leaves
			// validFrom as it was.
			final Calendar cal = Calendar.getInstance();
			
			addDatePicker(container, cal, ticket);
			
			return container;
			
		} 
		if (ticket.getUid().equals(SBBMobileTicketing.TICKET_ID_EINZELTICKET)) {
		
			final LinearLayout container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setPadding(10, 10, 10, 10);
			
			final Calendar cal = Calendar.getInstance();
			
			// Both pickers share one cal, so choosing a time and then a date yields a single
			// combined moment, with the time picker shown above the date picker.
			addTimePicker(container, cal, ticket);
			addDatePicker(container, cal, ticket);
			
			return container;
			
		}
		
		// Tickets with any other uid get no extra view.
		return null;
	}
	
	
	@Override
	public View generateCommonPurchaseView(final Context context, List<Ticket> tickets) {
		
		// The loop decides on its first ticket only: it returns null if that ticket's network is
		// not allowed, or a button for that ticket alone. An empty list gives null.
		if (AppConfig.getInstance().Ticket_ShowGenercPurchaseButton) {
            for (final Ticket ticket : tickets) {
                // A null list of purchasable networks lets every network through.
                if (AppConfig.getInstance().Ticketing_PurchasableNetworks != null && !AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(ticket.getTrafficNetworkId())) {
                    return null;
                }

                LinearLayout buttonLayout = new LinearLayout(context);

                buttonLayout.setPadding(5, 5, 5, 5);
                buttonLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams paramsRightAligned = UIHelper.generateLLParamsWrapContentMatchParent();
                paramsRightAligned.gravity = Gravity.RIGHT;

                ImageButton shoppingCart = new ImageButton(context);

                shoppingCart.setImageResource(R.drawable.shopping_cart);
                shoppingCart.setBackgroundDrawable(null);
                shoppingCart.setPadding(10, 0, 10, 0);
                shoppingCart.setMinimumWidth(120);
                // The image button is not clickable, so taps reach the layout's click listener.
                shoppingCart.setClickable(false);

                shoppingCart.setLayoutParams(paramsRightAligned);


                buttonLayout.addView(shoppingCart);

                buttonLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ITicketingManager tm = TicketingManager.getInstance();

                        // If inject fails, the error is ignored and the cart calls still run.
                        try {
                            tm.inject(context);
                        } catch (MobileTicketingException e) {
                            // ignored
                        }

                        // The backend is set on the result of copy() rather than on the listed
                        // ticket object.
                        Ticket t = ticket.copy();

                        t.setSelectedTicketingBackend(ticketing.getName());

                        tm.addToCart(t);
                        tm.purchaseTickets();
                    }
                });

                // Converts 64 dp to pixels for the icon width; for example, at density 2.0 this
                // gives 128 px.
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  64, context.getResources().getDisplayMetrics()), ViewGroup.LayoutParams.WRAP_CONTENT);
                iconParams.gravity = Gravity.RIGHT;

                ImageView backendIcon = new ImageView(context);
                backendIcon.setLayoutParams(iconParams);
                backendIcon.setPadding(0, 3, 5, 3);
                backendIcon.setImageResource(R.drawable.sbb_logo);
                buttonLayout.addView(backendIcon);

                return buttonLayout;
            }
        }

		return null;
	}
}
