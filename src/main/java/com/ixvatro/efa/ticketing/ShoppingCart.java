package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A view of the shopping cart: shows its items with their total, a disclaimer, and the buttons
 * that the callback handles.
 */
public interface ShoppingCart {

	/** One entry of the cart (a ticket). */
	interface ShoppingCartItem {
		String getTitle();

		String getDescription(Context context);

		float getPrice();

		String getFormattedPrice();
	}

	/** Handles the cart's buttons. */
	interface ShoppingCartViewCallback {
		void onCheckoutButtonClicked();

		void onClearButtonClicked();

		void onPurchaseMoreTicketsButtonClicked();

		void onRemoveShoppingCartItem(ShoppingCartItem item);
	}

	void addItem(ShoppingCartItem item);

	void setItems(List<ShoppingCartItem> items);

	void setCallback(ShoppingCartViewCallback callback);

	void setDisclaimer(LinearLayout disclaimer);

	void show();

	void hide();
}
