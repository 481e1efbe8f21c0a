/*
 * Shows the user's purchased tickets in a ListView backed by an inner adapter, with an empty-state
 * text, a spinner while loading and an error box that is built once. setTickets and timeTick post
 * their work to this view's message queue; setTickets puts in a new adapter, which also clears the
 * selection, and timeTick asks the current adapter to rebuild every row. Taps and long presses are
 * passed to an optional callback along with the ticket at the tapped position.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PurchasedTicketsListView extends LinearLayout {
	static Calendar calendar = Calendar.getInstance();
	
	static Format threeLetterMonth = new SimpleDateFormat("MMM");
	static Format dateFormat = new SimpleDateFormat("dd. MMM");
	static Format timeFormat = new SimpleDateFormat("HH:mm");
	
	private TextView emptyView;
	private LinearLayout errorView;
	private ProgressBar waitingView;
	int containerPadding = 10;
	
	private PurchasedTicketsListViewCallback callback = null;

	LinearLayout container;
	ListView listView;
	TicketAdapter adapter = new TicketAdapter(new ArrayList<Ticket>());

	public PurchasedTicketsListView(Context context) {
		super(context);
		init();
	}

	public PurchasedTicketsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Hides both the list and the empty text before showing the box; the box is created on the
	 * first call only.
	 */
	protected void addErrorView() {
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.CENTER;

		if (errorView == null) {
			errorView = new LinearLayout(getContext());
			errorView.setLayoutParams(params);
			errorView.setId(UIHelper.findUnusedId(this));
			errorView.setPadding(5, 5, 5, 5);
			errorView.setOrientation(VERTICAL);
			errorView.setGravity(Gravity.CENTER);
			
			ImageView iv = new ImageView(getContext());
			iv.setImageResource(R.drawable.error_simplified);
			iv.setPadding(0, 0, 0, 10);
			errorView.addView(iv);
			
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tvParams.setMargins(10, 0, 10, 30);
			
			TextView textView = new TextView(getContext(), null, android.R.attr.textAppearanceMedium);
			textView.setTextColor(Color.BLACK);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setText(R.string.purchased_ticket_list_loading_failed);
			textView.setLayoutParams(tvParams);
			errorView.addView(textView);
				
			Button button = new Button(getContext());
			button.setLayoutParams(tvParams);
			button.setText(R.string.retry);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry only removes the box; the list and empty text stay hidden until
					// setTickets makes them visible again.
					removeView(errorView);
				}
			});
			errorView.addView(button);
			if (UIHelper.UI_DEBUGGING_ENABLED) {
				errorView.setBackgroundColor(Color.YELLOW);
			}
		}
		// The box is built once and reused. It is detached first in case it is still shown.
		removeView(errorView);
		addView(errorView);
	}

	protected void addWaitingView() {
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		
		setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Removing the previous spinner first keeps repeated setStateWaiting calls from stacking
		// spinners.
		removeView(waitingView);
		waitingView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
		waitingView.setLayoutParams(pbParams);
		addView(waitingView);
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			waitingView.setBackgroundColor(Color.GREEN);
		}
	}
	
	public PurchasedTicketsListViewCallback getCallback() {
		return callback;
	}

	protected void init() {
		setOrientation(VERTICAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);

		listView = new ListView(getContext());
		listView.setLayoutParams(params);
		// A transparent divider of height 0 removes row separators, and a transparent cache color
		// hint keeps the list's background drawable visible while it scrolls.
		listView.setDivider(new ColorDrawable(0x0));
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0x0);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (callback != null) {
					// The ticket is read from the list's current adapter, so positions match the
					// adapter set by the most recent setTickets.
					Ticket ticket = (Ticket) listView.getAdapter().getItem(position);
					callback.onTicketClicked(view, ticket, position, id);
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (callback != null) {
					Ticket ticket = (Ticket) listView.getAdapter().getItem(position);
					callback.onTicketLongClicked(PurchasedTicketsListView.this, ticket);
					// Returning true consumes the long press so no normal click follows; without a
					// callback false lets the click go ahead.
					return true;
				}
				return false;
			}
		});
		listView.setBackgroundResource(R.drawable.purchased_tickets_background);
		
		LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		emptyView = new TextView(getContext());
		emptyView.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
		emptyView.setLayoutParams(emptyParams);
		emptyView.setId(android.R.id.empty);
		emptyView.setText(R.string.ticket_purchase_empty);
		emptyView.setTextColor(Color.DKGRAY);
		// As the ListView's empty view, this text is shown and the list hidden whenever the
		// adapter has no items, and the other way round.
		listView.setEmptyView(emptyView);

		addView(emptyView);
		addView(listView);
		listView.setAdapter(adapter);
		
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			emptyView.setBackgroundColor(Color.LTGRAY);
			listView.setBackgroundColor(Color.CYAN);
		}
	}
	
	protected void removeErrorView() {
		if (errorView != null) {
			removeView(errorView);
		}
	}
	
	protected void removeWaitingView() {
		removeView(waitingView);
		setGravity(Gravity.TOP | Gravity.LEFT);
	}
	
	/**
	 * The index lives in the adapter, so the next setTickets, which builds a new adapter, resets
	 * the selection to none.
	 */
	public void selectItemAtIndex(int index) {
		adapter.setSelected(index);
		adapter.notifyDataSetChanged();
	}

	public void setCallback(PurchasedTicketsListViewCallback callback) {
		this.callback = callback;
	}
	
	public void setStateError() {
		removeWaitingView();
		addErrorView();
	}
	
	public void setStateWaiting() {
		addWaitingView();
	}
	
	/**
	 * The swap is posted to the view's queue, so the list itself changes only on the UI thread.
	 */
	public void setTickets(final List<Ticket> tickets) {
		this.post(new Runnable() {
			@Override
			public void run() {
				removeWaitingView();
				// Both views are made visible; setting the empty view and adapter again lets the
				// ListView hide whichever of the two does not apply.
				PurchasedTicketsListView.this.emptyView.setVisibility(View.VISIBLE);
				PurchasedTicketsListView.this.listView.setVisibility(View.VISIBLE);
				if (listView != null) {
					adapter = new TicketAdapter(tickets);
					listView.setEmptyView(emptyView);
					listView.setAdapter(adapter);
				}
			}
		});
	}
	
	/**
	 * Posted redraw: every visible row is rebuilt from its ticket without the list being replaced.
	 */
	public void timeTick() {
		this.post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	public void purchasingTicketsStarted() {
		// no-op
	}
	
	public void purchasingTicketsFinished() {
		// no-op
	}
	
	/**
	 * Item ids equal positions. Each getView call builds a new row through the helper instead of
	 * reusing convertView, and only the selected position gets the primary-color shape background.
	 */
	class TicketAdapter extends BaseAdapter {
		List<Ticket> tickets = new ArrayList<Ticket>();
		/**
		 * -1 means no row is selected, since no position matches it.
		 */
		private int selectedIndex = -1;
		
		public TicketAdapter(List<Ticket> values) {
			this.tickets = values;
		}

		@Override
		public int getCount() {
			return tickets.size();
		}

		@Override
		public Object getItem(int position) {
			return tickets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Ticket ticket = (Ticket) this.getItem(position);
			View view = TicketingUIHelper.createPurchasedTicketView(getContext(), parent, ticket);
			if (position == selectedIndex) {
				view.setBackgroundDrawable(new TicketBackgroundShape(getResources().getColor(R.color.corporate_identity_primary_color)));
			} else {
				view.setBackgroundColor(0x0);
			}
			
			return view;
		}
		
		public void setSelected(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}
	}
	
	/**
	 * Implemented by the host; a tap passes the row view, ticket, position and id, while a long
	 * press passes this list view and the ticket.
	 */
	public interface PurchasedTicketsListViewCallback {
		public void onTicketClicked(View clickedView, Ticket ticket, int position, long id);
		public void onTicketLongClicked(View clickedView, Ticket ticket);
	}
}
