/*
 * Shows the full shopping cart as one vertical layout: a title, a list of cart items, a footer row
 * with the summed total, a "purchase more" button, an optional disclaimer and a bar with clear and
 * checkout buttons. The view and its adapter share one items list, so addItem and setItems change
 * that list in place, notify the adapter, recompute the total and refresh the disclaimer. Button
 * clicks go to the callback given to setCallback, and each click does nothing while no callback is
 * set. A checkbox in the disclaimer, found by its tag, switches the checkout button on and off.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ShoppingCart;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class ShoppingCartView extends LinearLayout implements ShoppingCart {

	/**
	 * Holds the very list object that the outer view mutates, so every change to that list has to
	 * be followed by notifyDataSetChanged for the rows to match.
	 */
	class ShoppingCartAdapter extends BaseAdapter {

		List<ShoppingCartItem> items;

		public ShoppingCartAdapter(final List<ShoppingCartItem> items) {
			this.items = items;

		}


		/**
		 * Rows are not selectable as a whole; only the remove button inside a row reacts to
		 * touches, and isEnabled below returns false for every position.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(final int position) {
			return items.get(position);
		}

		/**
		 * The row id is simply its position, so ids shift when an item before it is removed.
		 */
		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final ShoppingCartItem item = items.get(position);
			// A recycled row is reused as is, and a layout is inflated only when the list passes
			// no convertView.
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.shopping_cart_item, null, false);
			}

			final TextView title = (TextView)convertView.findViewById(R.id.title);
			final TextView price = (TextView)convertView.findViewById(R.id.price);
			final TextView descriptionTextView = (TextView)convertView.findViewById(R.id.description);

			title.setText(item.getTitle());

			price.setText(item.getFormattedPrice());

			descriptionTextView.setText(item.getDescription(getContext()));

			// The remove button is optional in the row layout. It is made visible again first
			// because a recycled row may have been hidden while the cart held a single item.
			final ImageButton removeItemButton = (ImageButton)convertView.findViewById(R.id.shoppingcart_remove_item);
			if (removeItemButton != null) {
				removeItemButton.setVisibility(View.VISIBLE);
			}

			// a single remaining item cannot be removed
			if (removeItemButton != null && getCount() < 2) {
				removeItemButton.setVisibility(View.GONE);
			}
			else if (removeItemButton != null && callback != null) {
				// The click listener is attached only when a callback exists at bind time. It
				// looks the item up by the captured position when clicked, so in a three-item cart
				// a tap on the last row passes items.get(2).
				removeItemButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						callback.onRemoveShoppingCartItem((ShoppingCartItem)getItem(position));
					}
				});
			}

			return convertView;
		}

		@Override
		public boolean isEnabled(final int position) {
			return false;
		}




	}



	/**
	 * Package-visible so that the adapter's row listeners can read it, and null until setCallback
	 * is called.
	 */
	ShoppingCartViewCallback callback;

	private ShoppingCartAdapter adapter;

	/**
	 * Generated in init and used by updateDisclaimer to find the checkout button again.
	 */
	private int checkoutButtonId;
	private LinearLayout disclaimer;
	private TextView emptyView;
	private ListView listView;
	/**
	 * After init this holds the right-aligned value text that updateTotal rewrites, not the
	 * "total" label beside it.
	 */
	private TextView total;
	/**
	 * Created once and never replaced, because the adapter keeps a reference to this exact list.
	 */
	List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();

	/**
	 * Stays -1 until init gives the bottom button bar an unused id; setDisclaimer uses it to find
	 * where to insert.
	 */
	int buttonbarId = -1;

	public ShoppingCartView(final Context context) {
		super(context);
		init();
	}

	public ShoppingCartView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	@Override
	public void addItem(final ShoppingCartItem item) {
		items.add(item);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateTotal();
		updateDisclaimer();
	}

	/**
	 * Uses the default locale's currency layout with the currency code from AppConfig, falling
	 * back to EUR when the code is null. Any exception, such as Currency.getInstance rejecting an
	 * unknown code, leaves the result as "n/a".
	 */
	private String formattedTotal(final float price) {
		String formatted = "n/a";
		try {
			NumberFormat formatter = null;
			formatter = NumberFormat.getCurrencyInstance();
			final String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
			formatter.setCurrency(Currency.getInstance(currencyCode != null ? currencyCode : "EUR"));
			formatted = formatter.format(price);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return formatted;
	}

	/**
	 * Child order decides the layout: title, empty text, list, purchase-more button, then the
	 * bottom bar. setDisclaimer later slips its view in just before that bar.
	 */
	private void init() {
		this.setOrientation(VERTICAL);

		adapter = new ShoppingCartAdapter(items);

		TicketingUIHelper.addTitleView(this, this.getContext().getString(R.string.your_shopping_cart), false);

		// Weight 1 with wrap_content height lets the list take the vertical space the buttons
		// leave over.
		final LinearLayout.LayoutParams listViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		listView = new ListView(this.getContext());
		listView.setLayoutParams(listViewLayoutParams);
		listView.setFooterDividersEnabled(false);
		final LinearLayout.LayoutParams emptyViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		emptyView = new TextView(this.getContext());
		emptyView.setLayoutParams(emptyViewLayoutParams);
		// Using android.R.id.empty together with setEmptyView lets the ListView hide itself and
		// show this text whenever the adapter has no rows.
		emptyView.setId(android.R.id.empty);
		emptyView.setText(R.string.ticket_empty_shopping_cart);
		emptyView.setTextColor(Color.DKGRAY);
		emptyView.setPadding(5, 5, 5, 5);
		listView.setEmptyView(emptyView);
		// A transparent cache color hint keeps the list from painting a solid background behind
		// rows while scrolling.
		listView.setCacheColorHint(0);
		addView(emptyView);
		final LinearLayout footerView = new LinearLayout(this.getContext());
		// Zero width with weight 1 splits a horizontal row evenly; the same params object is
		// reused for both footer texts and both bottom buttons.
		final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		total = new TextView(this.getContext());
		total.setTextColor(Color.BLACK);
		total.setText(R.string.total);
		total.setTypeface(Typeface.DEFAULT_BOLD);
		total.setLayoutParams(linearLayoutParams);
		footerView.addView(total);
		total = new TextView(this.getContext());
		total.setTextColor(Color.BLACK);
		total.setGravity(Gravity.RIGHT);
		total.setText("0");
		total.setTypeface(Typeface.DEFAULT_BOLD);
		total.setLayoutParams(linearLayoutParams);
		footerView.addView(total);
		// The footer goes in before setAdapter, an order older ListView versions require.
		listView.addFooterView(footerView);

		listView.setAdapter(adapter);
		addView(listView);
		final Button purchaseMoreButton = new Button(this.getContext());
		purchaseMoreButton.setText(R.string.purchase_more_tickets);
		purchaseMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (callback != null) {
					callback.onPurchaseMoreTicketsButtonClicked();
				}
			}
		});
		addView(purchaseMoreButton);
		// The bar gets its own id so setDisclaimer can find its index among this view's children.
		buttonbarId = UIHelper.findUnusedId(this);

		final LinearLayout bottompanel = new LinearLayout(this.getContext());
		bottompanel.setId(buttonbarId);
		bottompanel.setOrientation(LinearLayout.HORIZONTAL);

		addView(bottompanel);
		final Button clearButton = new Button(this.getContext());
		clearButton.setLayoutParams(linearLayoutParams);
		clearButton.setText(R.string.clear_shopping_cart);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (callback != null) {
					callback.onClearButtonClicked();
				}
			}
		});
		bottompanel.addView(clearButton);
		final Button checkoutButton = new Button(this.getContext());
		// The id is stored as well as set so updateDisclaimer can look up the button with
		// findViewById.
		checkoutButton.setId(checkoutButtonId = UIHelper.findUnusedId(this));
		checkoutButton.setLayoutParams(linearLayoutParams);
		checkoutButton.setText(R.string.purchase_now);
		checkoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (callback != null) {
					callback.onCheckoutButtonClicked();
				}
			}
		});
		bottompanel.addView(checkoutButton);
	}

	@Override
	public void setCallback(final ShoppingCartViewCallback callback) {
		this.callback = callback;
	}


	/**
	 * Pads the disclaimer 10dp top and bottom and 5dp left and right. It is inserted at the button
	 * bar's current index, which pushes the bar down so the disclaimer sits just above it.
	 */
	@Override
	public void setDisclaimer(final LinearLayout disclaimer) {
		this.disclaimer = disclaimer;
		final int padding = UIHelper.convertDpToPixelAsInt(10, getContext());

		this.disclaimer.setPadding(padding / 2, padding, padding / 2, padding);

		addView(disclaimer, this.indexOfChild((LinearLayout)findViewById(buttonbarId)));

		updateDisclaimer();
	}

	/**
	 * Copies into the existing list instead of replacing it, so the adapter keeps seeing the same
	 * list object.
	 */
	@Override
	public void setItems(final List<ShoppingCartItem> items) {
		this.items.clear();
		this.items.addAll(items);
		if (listView != null) {
			adapter.notifyDataSetChanged();
		}
		updateTotal();
		updateDisclaimer();
	}

	/**
	 * Shows the disclaimer only while the cart has at least one item. When it holds a CheckBox
	 * tagged "terms_checkbox", checkout is enabled exactly while that box is checked. Each call
	 * replaces the earlier listener and syncs the button to the current check state. Without such
	 * a checkbox, the button's state is left alone.
	 */
	private void updateDisclaimer() {
		if (disclaimer == null) return;

		if (items != null && items.size() > 0) {
			disclaimer.setVisibility(View.VISIBLE);
		}
		else {
			disclaimer.setVisibility(View.GONE);
		}

		final View checkbox = disclaimer.findViewWithTag("terms_checkbox");
		if (checkbox != null && checkbox instanceof CheckBox) {
			final CheckBox checkboxElement = (CheckBox)checkbox;

			checkboxElement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					((Button)findViewById(checkoutButtonId)).setEnabled(isChecked);
				}
			});

			((Button)findViewById(checkoutButtonId)).setEnabled(checkboxElement.isChecked());
		}
	}

	/**
	 * Sums the item prices as floats and shows the result in the footer; for example, items priced
	 * 2.5 and 1.2 give 3.7 before formatting.
	 */
	private void updateTotal() {
		float sum = 0;
		for (final ShoppingCartItem item:items) {
			sum += item.getPrice();
		}
		total.setText(formattedTotal(sum));
	}

	/**
	 * Both hide and show have empty bodies, so this view never changes its own visibility through
	 * these calls.
	 */
	@Override
	public void hide() {

	}

	@Override
	public void show() {

	}


}
