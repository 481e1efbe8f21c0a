/*
 * Shows a compact cart bar with a cart icon, a ticket count and a checkout button. It keeps only a
 * count of items, not the items themselves. Every way of changing the count (addItem, setItems,
 * setAmount, increaseAmount, decreaseAmount) ends in updateViews. That method rewrites the label,
 * enables checkout only for a positive count and plays a scale animation on the icon. Checkout
 * clicks go to the callback, and setShoppingCartAction makes the whole bar clickable.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ShoppingCart;

import java.util.List;

public class ShoppingCartViewMinimized extends LinearLayout implements ShoppingCart {
	private View.OnClickListener action;
	private TextView amountView;

	private ShoppingCartViewCallback callback;
	private View checkoutButton;

	/**
	 * String resource shown instead of a count when the cart is empty.
	 */
	int emptyResId = R.string.empty;

	/**
	 * decreaseAmount never takes this below zero, but setAmount stores whatever it is given.
	 */
	int numberOfItems;

	private int shoppingCartImageViewID;

	public ShoppingCartViewMinimized(final Context context) {
		super(context);
		init();
	}

	public ShoppingCartViewMinimized(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	public void addItem(final ShoppingCartItem item) {
		increaseAmount();
	}

	/**
	 * Decrements first, then clamps at zero: 3 becomes 2, and 0 becomes -1 and then back to 0.
	 */
	public void decreaseAmount() {
		numberOfItems = Math.max(0, --numberOfItems);
		updateViews();
	}

	public ShoppingCartViewCallback getCallback() {
		return callback;
	}

	@Override
	public void hide() {
		setVisibility(View.GONE);

	}

	public void increaseAmount() {
		numberOfItems++;
		updateViews();
	}

	protected void init() {

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		// 10dp on the left and right, half of that on top and nothing at the bottom.
		final int padding = UIHelper.convertDpToPixelAsInt(10, getContext());
		this.setPadding(padding, padding / 2, padding, 0);


		// ARGB color with alpha 0xbb, a partly see-through near-black background.
		this.setBackgroundColor(0xbb1a1a1a);

		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The icon gets an id so updateViews can find it again and animate it.
		shoppingCartImageViewID = UIHelper.findUnusedId(this);

		final ImageView icon = new ImageView(this.getContext());
		icon.setImageResource(R.drawable.shopping_cart);
		icon.setId(shoppingCartImageViewID);

		addView(icon);

		amountView = new TextView(this.getContext());
		// Weight 1 lets the count text take the spare width, which pushes the checkout button to
		// the far end.
		final LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		linearLayoutParams.setMargins(10, 0, 0, 0);
		amountView.setLayoutParams(linearLayoutParams);
		amountView.setText(R.string.empty);
		amountView.setTextColor(Color.WHITE);
		amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		addView(amountView);

		// Configuration chooses an icon button at least 80dp wide or a plain text button. The
		// field is typed as View so the rest of the class works with either one.
		if (AppConfig.getInstance().ShoppingCart_ShowsIcon) {
			checkoutButton = new ImageButton(this.getContext());
			((ImageButton)checkoutButton).setMinimumWidth(UIHelper.convertDpToPixelAsInt(80, this.getContext()));
			((ImageButton)checkoutButton).setImageResource(R.drawable.ticket_checkout);

		}
		else {
			checkoutButton = new Button(this.getContext());
			((Button)checkoutButton).setText(R.string.ticket_purchase_checkout);
		}
		// Starts disabled and is enabled only once updateViews sees a count above zero.
		checkoutButton.setEnabled(false);
		addView(checkoutButton);


		if (UIHelper.UI_DEBUGGING_ENABLED) {
			amountView.setBackgroundColor(Color.GREEN);
			icon.setBackgroundColor(Color.YELLOW);
		}

	}

	public void setAmount(final int amount) {
		numberOfItems = amount;
		updateViews();
	}

	@Override
	public void setCallback(final ShoppingCartViewCallback callback) {
		this.callback = callback;
		checkoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Reads the callback field at click time, so a later setCallback takes effect
				// without replacing this listener.
				ShoppingCartViewMinimized.this.callback.onCheckoutButtonClicked();
			}
		});
	}

	@Override
	public void setDisclaimer(final LinearLayout disclaimer) {
		// TODO: maybe support mini disclaimer?
	}

	@Override
	public void setItems(final List<ShoppingCartItem> items) {
		// Only the size of the list is kept.
		setAmount(items.size());
	}

	/**
	 * Makes the whole bar clickable, apart from the checkout button, which has its own listener.
	 */
	public void setShoppingCartAction(final View.OnClickListener onClickListener) {
		action = onClickListener;
		setOnClickListener(action);
		updateViews();
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	/**
	 * A count of 1 yields the number plus the singular "ticket" string, and 3 yields "3" plus the
	 * plural string. The checkout listener is set again on every call while a callback exists, and
	 * the icon animation runs on each call even when the count is unchanged.
	 */
	protected void updateViews() {
		if (numberOfItems == 0) {
			amountView.setText(emptyResId);
		}
		else if (numberOfItems == 1) {
			amountView.setText(numberOfItems + " " + getResources().getString(R.string.ticket));
		}
		else {
			amountView.setText(numberOfItems + " " + getResources().getString(R.string.tickets));
		}
		checkoutButton.setEnabled(numberOfItems <= 0 ? false : true);
		if (callback != null) {
			checkoutButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					ShoppingCartViewMinimized.this.callback.onCheckoutButtonClicked();
				}
			});
		}

		final ImageView icon = (ImageView)findViewById(shoppingCartImageViewID);

		if (icon != null) {
			TicketingUIHelper.startFancyScaleAnimation(icon);
		}
	}

}
