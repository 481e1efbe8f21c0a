/*
 * Shows the tickets available for a trip as a scrollable list grouped into titled sections, with a
 * spinner while loading and an error box with a retry button when loading fails. Callers usually
 * call setStateWaiting, then either setTickets or setStateError; setTrip has to come before
 * setTickets because name-based grouping reads the current trip. setTickets groups the tickets
 * into an ordered section map, can move non-purchasable tickets to the bottom of each section, and
 * rebuilds the content through fillTickets. Purchasable tickets get a row whose purchase control
 * reports a copy of the ticket to the listener, while other tickets get a passive row that
 * AppConfig's ticketing customizer may hide or adjust.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AvailableTicketsListView extends LinearLayout {
	/**
	 * Receives retry and ticket clicks; ticket clicks check it for null, but the retry button
	 * calls it directly, so it must be set before an error box is shown.
	 */
	AvailableTicketsListViewListener listener;
	
	/**
	 * Its single child holds every row; it is hidden while the spinner or error box is shown and
	 * made visible again by setTickets.
	 */
	ScrollView listview;
	
	Trip currentTrip = null;
	/**
	 * Section key to the tickets in that section; the LinkedHashMap keeps the order the grouping
	 * helper produced, which becomes the on-screen section order.
	 */
	Map<String, List<Ticket>> tickets = new LinkedHashMap<String, List<Ticket>>();
	
	AvailableTicketsLoader ticketsLoader = null;
	private View headerView;
	/**
	 * When false, purchasable tickets also go through the passive-row branch of fillTickets, and
	 * no separators are added between rows.
	 */
	boolean interactiveViews = false;
	OnClickListener ticketClickListener = null;
	
	private ProgressBar waitingView;
	int containerPadding = 10;
	
	// UI customization
	int infoBoxTextColor = Color.WHITE;
	int infoBoxBackgroundColor = Color.BLACK;
	
	public AvailableTicketsListView(Context context) {
		super(context);
		init();
	}
	
	public AvailableTicketsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Any earlier box, found by its ERROR tag, is removed first, so repeated failures never stack
	 * boxes; a null or empty message falls back to the generic loading-failed string.
	 */
	protected void addErrorView(final String errorMessage) {
		View current = findViewWithTag("ERROR");
		if (current != null) {
			removeView(current);
		}
		
		listview.setVisibility(View.GONE);

		// Weight 1 lets the box take the height the hidden list no longer uses, so the centered
		// content sits mid-screen.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.CENTER;
		
		final LinearLayout ll = new LinearLayout(getContext());
		ll.setLayoutParams(params);
		ll.setId(UIHelper.findUnusedId(this));
		ll.setPadding(5, 5, 5, 5);
		ll.setOrientation(VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setTag("ERROR");
		
		ImageView iv = new ImageView(getContext());
		iv.setImageResource(R.drawable.error_notify);
		iv.setPadding(0, 0, 0, 10);
		ll.addView(iv);
		
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvParams.setMargins(10, 0, 10, 30);
		
		TextView tv = new TextView(getContext(), null, android.R.attr.textAppearanceMedium);
		tv.setTextColor(Color.BLACK);            
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		if (errorMessage != null && errorMessage.length() != 0) {
			tv.setText(errorMessage);
		} else {
			tv.setText(R.string.available_ticket_list_loading_failed);
		}
		tv.setLayoutParams(tvParams);
		ll.addView(tv);
		
		Button retryButton = new Button(getContext());
		retryButton.setLayoutParams(tvParams);
		retryButton.setText(R.string.retry);
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box removes itself before notifying, so the listener can show a spinner or a
				// new error straight away.
				removeView(ll);
				listener.onRetryButtonClicked(v);
			}
		});
		ll.addView(retryButton);
		
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			ll.setBackgroundColor(Color.YELLOW);
		}
		addView(ll);
	}
	
	/**
	 * Centering this layout's own gravity places the spinner in the middle; removeWaitingView
	 * resets the gravity to top-left.
	 */
	protected void addWaitingView() {
		listview.setVisibility(View.GONE);
		
		setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		waitingView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
		waitingView.setLayoutParams(pbParams);
		addView(waitingView);
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			waitingView.setBackgroundColor(Color.GREEN);
		}
	}

	/**
	 * Drops every previous row, including the empty placeholder added by init; a ScrollView
	 * accepts only one direct child, so all rows go into one new vertical container.
	 */
	protected void fillTickets() {
		listview.removeAllViews();
		
		LinearLayout container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.VERTICAL);
		listview.addView(container);
		
		// determine if any ticket is purchasable
		boolean purchasableTicketAvailable = false;
		// This first pass only finds out whether any purchasable ticket exists; the labeled break
		// stops at the first one found.
		outerloop: for (String sectionKey : tickets.keySet()) {
			List<Ticket> sections = tickets.get(sectionKey);
			for (Ticket ticket : sections) {
				if (ticket.isPurchasable()) {
					purchasableTicketAvailable = true;
					break outerloop;
				}
			}
		}
		
		if (headerView != null) {
			// A header passed again by a later setTickets is still attached to the previous
			// container, and Android throws if a view that already has a parent is added, so it is
			// detached first.
			if (headerView.getParent() instanceof ViewGroup) {
				((ViewGroup) headerView.getParent()).removeView(headerView);
			}
			container.addView(headerView);
		}
		
		// ticket sections
		for (Map.Entry<String, List<Ticket>> entry : this.tickets.entrySet()) {
			String key = entry.getKey();
			List<Ticket> tickets = entry.getValue();
			
			// skip titles for generic ticket section
			if (!AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY.equals(key)) {
				TicketingUIHelper.addTitleView(container, I18n.get(key), false);
			}
			
			for (Ticket ticket : tickets) {
				// Only tickets at level 0 get a row; deeper levels are skipped.
				if (ticket.getViewHierarchyLevel() > 0) {
					// only display highest level in view
					continue;
				}
				
				View view = null;
				// With interactive views on, a purchasable ticket gets a purchase row. Otherwise a
				// passive row is built only when the config shows non-purchasable tickets and the
				// customizer accepts this ticket within its section. Any other ticket gets no row.
				if (ticket.isPurchasable() && this.isInteractiveViews()) {
					view = generatePurchasableTicketView(ticket);
				} else if (AppConfig.getInstance().Ticket_ShowNonPurchasableTickets) {
					if (AppConfig.getInstance().Ticketing_Customizer.shouldTicketBeShown(tickets, ticket)) {
						view = generateNonPurchasableTicketView(ticket);
						
						AppConfig.getInstance().Ticketing_Customizer.customizeNonPurchasableTicketInteraction(view, ticket);
						
						// Passive rows get the large minimum height only when some purchasable
						// ticket is present.
						if (purchasableTicketAvailable) {
							view.setMinimumHeight((int)getResources().getDimension(R.dimen.listItemHeightLarge));
						}
					} else {
						// ignore, ticket should not be shown
					}
				} else {
					// ignore, no view for not purchasable ticket
				}
				
				if (view != null) {
					container.addView(view);
					// Separators appear only in interactive mode, and only after rows that were
					// actually added.
					if (this.isInteractiveViews()) {
						container.addView(UIHelper.generateSeparatorView(getContext()));
					}
				}
			}
			
			// add small spacer after each section
			ImageView ruler = new ImageView(getContext());
			ruler.setMinimumHeight((int)getResources().getDimension(R.dimen.container_margin_half));
			container.addView(ruler);
		}
		
		// further information
		int resId = getResources().getIdentifier("ticketing_available_tickets_further_information", "string", getContext().getPackageName());
		if (resId > 0) {
			TextView tv = new TextView(getContext());
			// The text is parsed as HTML, and LinkMovementMethod makes its links tappable inside
			// the scroll view.
			tv.setText(Html.fromHtml(getContext().getString(resId)));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setLinksClickable(true);
			tv.setPadding(0, 10, 0, 10);
			container.addView(tv);
		}
	}
	
	/**
	 * Holds one ticket per purchase control; a click is dropped when no listener is set.
	 */
	class TicketClickedListener implements OnClickListener {
		Ticket ticket;
		public TicketClickedListener(final Ticket ticket) {
			this.ticket = ticket;
		}
		
		@Override
		public void onClick(View v) {
			if (listener != null) {
				// send a copy of the ticket
				Ticket clone = ticket.copy();
				listener.onTicketClicked(v, clone);
			}
		}
	}
	
	static class ViewHolderPurchasableTicket {
		public TextView title;
		public Button purchase;
		public ImageView providerIcon;
		public ImageView backendIconFirst;
		public ImageView backendIconSecond;
		public ImageView backendIconThird;
		public int type;
	}
	
	static class ViewHolderNotPurchasableTicket {
		public TextView title;
		public TextView purchase;
		public ImageView providerIcon;
		public int type;
	}
	
	/**
	 * Inflates a passive row and fills in the provider icon found by org id, the ticket name, and
	 * a price or details text chosen from the fare.
	 */
	private View generateNonPurchasableTicketView(Ticket ticket) {
		View view = View.inflate(getContext(), R.layout.ticket_list_item_not_purchasable, null);
		
		TextView title = (TextView)view.findViewById(R.id.title);
		TextView purchase = (TextView)view.findViewById(R.id.purchase);
		ImageView providerIcon = (ImageView)view.findViewById(R.id.providerIcon);
		
		int resId = getResources().getIdentifier("orgidicon_" + ticket.getOrgId(), "drawable", getContext().getPackageName());
		if (resId > 0) {
			providerIcon.setImageResource(resId);
		} else {
			// INVISIBLE keeps the icon's space in the layout, unlike GONE.
			providerIcon.setVisibility(View.INVISIBLE);
		}
		
		title.setText(ticket.getName());
		
		resId = getContext().getResources().getIdentifier("price_textview", "id", getContext().getPackageName());
		// Branches: a positive fare whose layout has price_textview gets the customizer's price
		// text. A negative fare with that view and non-null details gets the details. Any other
		// negative fare hides the purchase text. Everything else, for example fare 0, or a
		// positive fare when the layout lacks price_textview, shows the formatted fare in the
		// purchase text.
		if (resId > 0 && ticket.getFare() > 0) {
			TextView tv = (TextView)view.findViewById(resId);
			if (tv != null) {
				tv.setText(AppConfig.getInstance().Ticketing_Customizer.getPriceText(ticket, tickets));
			}
		} else if (resId > 0 && ticket.getFare() < 0 && ticket.getDetails() != null) {
			// some tariff lines have no details => only set if available
			TextView tv = (TextView)view.findViewById(resId);
			tv.setText(ticket.getDetails());
		} else if (ticket.getFare() < 0) {
			// remove "purchase" view from layout
			purchase.setVisibility(View.GONE);
		} else {
			purchase.setText(ticket.getFormattedFare());
			if (isInteractiveViews()) {
				purchase.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			}
		}
		
		return view;
	}

	/**
	 * Inflates a purchase row: name, provider icon, an optional description string, price text, a
	 * purchase control bound to this ticket, and up to three backend icons.
	 */
	private View generatePurchasableTicketView(Ticket ticket) {
		View baseView = View.inflate(getContext(), R.layout.ticket_list_item_purchasable, null);
		
		TextView title = (TextView)baseView.findViewById(R.id.title);
		View twoLineView = baseView.findViewById(R.id.purchase);
		
		ImageView providerIcon = (ImageView)baseView.findViewById(R.id.providerIcon);
		ImageView backednIconFirst = (ImageView)baseView.findViewById(R.id.backendIconFirst);
		ImageView backednIconSecond = (ImageView)baseView.findViewById(R.id.backendIconSecond);
		ImageView backednIconThird = (ImageView)baseView.findViewById(R.id.backendIconThird);
		
		title.setText(ticket.getName());

		// set provider icon
		int resId = getContext().getResources().getIdentifier("orgidicon_" + ticket.getOrgId(), "drawable", getContext().getPackageName());
		if (resId > 0) {
			providerIcon.setImageResource(resId);
			if (UIHelper.UI_DEBUGGING_ENABLED) { providerIcon.setBackgroundColor(Color.BLUE); }
		}
		
		// add description if description text is available
		resId = getContext().getResources().getIdentifier("description", "id", getContext().getPackageName());
		if (resId > 0) {
			// The string key comes from the name with spaces and hyphens removed, for example "Day
			// Pass-Plus" gives ticket_description_DayPassPlus; without such a string no
			// description is set.
			int idesc = getContext().getResources().getIdentifier("ticket_description_" + (ticket.getName().replace(" ", "").replace("-", "")), "string", getContext().getPackageName());
			if (idesc > 0) {
				TextView tv = (TextView)baseView.findViewById(resId);
				if (tv != null) {
					tv.setText(idesc);
					Linkify.addLinks(tv, Linkify.WEB_URLS);
				}
			}
		}
		
		// set price view
		resId = getContext().getResources().getIdentifier("price_textview", "id", getContext().getPackageName());
		if (resId > 0 && ticket.getFare() > 0) {
			TextView tv = (TextView)baseView.findViewById(resId);
			if (tv != null) {
				tv.setText(AppConfig.getInstance().Ticketing_Customizer.getPriceText(ticket, tickets));
			}
		}
		
		// set button value
		if (twoLineView instanceof Button) {
			Button button = (Button)twoLineView;
			if (ticket.getFare() > 0) {
				button.setText(ticket.getFormattedFare());
			} else {
				button.setText(R.string.purchase);
			}
		}
		twoLineView.setOnClickListener(new TicketClickedListener(ticket));

		// backend icons
		int[] backendResId = ticket.getTicketingBackendIconResId();
		// A null or empty array hides all three icons; lengths 1 to 3 show exactly that many icons
		// in order; a longer array changes nothing, so the inflated layout's defaults stay.
		if (backendResId != null && backendResId.length != 0) {
			if (backendResId.length == 1) {
				backednIconFirst.setVisibility(View.VISIBLE);
				backednIconSecond.setVisibility(View.GONE);
				backednIconThird.setVisibility(View.GONE);
				
				backednIconFirst.setImageResource(backendResId[0]);
				if (UIHelper.UI_DEBUGGING_ENABLED) { backednIconFirst.setBackgroundColor(Color.CYAN); }
			} else if (backendResId.length == 2) {
				backednIconFirst.setVisibility(View.VISIBLE);
				backednIconSecond.setVisibility(View.VISIBLE);
				backednIconThird.setVisibility(View.GONE);
				
				backednIconFirst.setImageResource(backendResId[0]);
				backednIconSecond.setImageResource(backendResId[1]);
			} else if (backendResId.length == 3) {
				backednIconFirst.setVisibility(View.VISIBLE);
				backednIconSecond.setVisibility(View.VISIBLE);
				backednIconThird.setVisibility(View.VISIBLE);
				
				backednIconFirst.setImageResource(backendResId[0]);
				backednIconSecond.setImageResource(backendResId[1]);
				backednIconThird.setImageResource(backendResId[2]);
			}
		} else {
			backednIconFirst.setVisibility(View.GONE);
			backednIconSecond.setVisibility(View.GONE);
			backednIconThird.setVisibility(View.GONE);
		}
		
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			title.setBackgroundColor(Color.YELLOW);
			baseView.setBackgroundColor(Color.RED);
		}
		
		return baseView;
	}

	
	/**
	 * The ScrollView gets weight 1 so it fills the height left by its siblings; the empty child is
	 * a placeholder until fillTickets replaces it.
	 */
	protected void init() {
		setOrientation(VERTICAL);
		LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		
		listview = new ScrollView(getContext());
		listview.setLayoutParams(params);
		listview.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
		addView(listview);
		
		LinearLayout ll = new LinearLayout(getContext());
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listview.addView(ll);
		
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			listview.setBackgroundColor(Color.LTGRAY);
			setBackgroundColor(Color.MAGENTA);
		}
	}
	
	public boolean isInteractiveViews() {
		return interactiveViews;
	}
	
	/**
	 * Undoes the centering applied by addWaitingView so rows and error content lay out from the
	 * top-left again.
	 */
	protected void removeWaitingView() {
		removeView(waitingView);
		setGravity(Gravity.TOP | Gravity.LEFT);
	}
	
	public void setInteractiveViews(boolean interactiveViews) {
		this.interactiveViews = interactiveViews;
	}

	public void setListener(AvailableTicketsListViewListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The spinner goes first, so the error box does not appear next to it.
	 */
	public void setStateError(final String error) {
		removeWaitingView();
		addErrorView(error);
	}
	
	public void setStateWaiting() {
		addWaitingView();
	}
	
	/**
	 * Must be called before setTickets when Ticket_List is configured, because name-based grouping
	 * reads this trip.
	 */
	public void setTrip(Trip trip) {
		this.currentTrip = trip;
	}
	
	public void setTickets(List<Ticket> tickets, View header) {
		// With no Ticket_List configured, sections follow traffic networks; otherwise they follow
		// the configured names for the current trip.
		if (AppConfig.getInstance().Ticket_List == null || AppConfig.getInstance().Ticket_List.length <= 0) {
			this.tickets = TicketingUIHelper.sectionizeTicketListByTrafficNetwork(tickets); 
		} else {
			this.tickets = TicketingUIHelper.sectionizeTicketListByName(tickets, currentTrip);
		}
		
		if(AppConfig.getInstance().Ticket_OrderNonPurchasableTicketsToBottom){
			for (Map.Entry<String, List<Ticket>> entry : this.tickets.entrySet()) {
				Collections.sort(entry.getValue(), new Comparator<Ticket>() {
					@Override
					public int compare(Ticket x, Ticket y) {
						// Comparing y to x puts true before false, and Collections.sort is stable,
						// so [A no, B yes, C no, D yes] becomes [B, D, A, C].
						return Boolean.valueOf(y.isPurchasable()).compareTo(x.isPurchasable());
					}
				});
			}
		}
		// The header is stored before fillTickets runs, because fillTickets reads it from the
		// field.
		removeWaitingView();
		this.listview.setVisibility(View.VISIBLE);
		this.headerView = header;
		this.fillTickets();
	}
	
	/**
	 * Implemented by the host to handle retries and taps on purchase controls; the ticket it
	 * receives is a copy.
	 */
	public interface AvailableTicketsListViewListener {
		public void onRetryButtonClicked(View v);
		
		public void onTicketClicked(View view, Ticket ticket);
	}
}
