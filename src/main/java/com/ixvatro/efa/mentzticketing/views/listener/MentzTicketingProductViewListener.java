package com.ixvatro.efa.mentzticketing.views.listener;

import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;

/**
 * Told when the product view puts an item into the cart, or needs a stop search.
 */
public interface MentzTicketingProductViewListener {

    void onAddToCart(MentzTicketingShoppingCartItem item);

    void onOdvSuggestRequired(String actionIdentifier);
}
