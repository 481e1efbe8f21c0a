/*
 * Shows the ticket shopping cart held by the shared ticketing manager and turns the cart view's
 * button callbacks into manager calls, most of them followed by closing the screen. onCreate
 * builds the layout, adds the purchase label to the action bar title, attaches an optional
 * provider disclaimer and a callback, then fills the view with the manager's current tickets.
 * Later cart changes arrive through onShoppingCartChanged, which replaces the view's items on the
 * UI thread. Closing actions set a result code for the caller: OK after checkout or "purchase
 * more", CANCELED after clearing the cart.
 */
package com.ixvatro.template;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ui.views.ticket.ShoppingCartView;

import java.util.List;

public class ShoppingCartActivity extends TicketingBaseActivity {

    /**
     * Set through setActionBar during onCreate; its title is read right after, so it must be
     * assigned before that line.
     */
    private ActionBarController actionBar;

    /**
     * Singleton instance; every cart read and change in this screen goes through it.
     */
    ITicketingManager ticketingManager = TicketingManager.getInstance();

    @Override
    public void onShoppingCartChanged(final List<ShoppingCart.ShoppingCartItem> items) {
        // The callback may arrive on any thread, so the view update is posted to the UI thread,
        // where views may be touched.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ShoppingCartView shoppingCartView = findViewById(R.id.shopping_cart);
                shoppingCartView.setItems(items);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A recreated instance is closed rather than restored; the setup below still runs for it,
        // since finish() only schedules closing.
        if (savedInstanceState != null) {
            // Activity is being recreated, close it
            finish();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_cart);

        // Set up action bar
        View activityRoot = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(activityRoot, R.id.action_bar_icon, R.id.action_bar_title_text,
                R.id.action_bar_action_container));
        // The title becomes the existing text, a dash and the localized ticket_purchase string,
        // e.g. title X gives "X - " followed by that string.
        actionBar.setText(actionBar.getText() + " - " + getString(R.string.ticket_purchase));

        // get reference to view
        ShoppingCartView shoppingCartView = findViewById(R.id.shopping_cart);

        // If ticketing provider has disclaimer to show, pass it to view
        LinearLayout disclaimer = ticketingManager.createShoppingCartDisclaimerView(this);
        // A null result means the provider has no disclaimer, and the view keeps its default.
        if (disclaimer != null) {
            shoppingCartView.setDisclaimer(disclaimer);
        }

        // Setup callback to listen for button clicks and other user actions
        shoppingCartView.setCallback(new ShoppingCart.ShoppingCartViewCallback() {

            @Override
            public void onPurchaseMoreTicketsButtonClicked() {
                // OK tells the caller the user wants to keep shopping; the cart is left as it is.
                setResult(RESULT_OK);
                finish();
                // No enter animation and a slide-down exit make this screen drop away to the
                // bottom; the call must follow finish() to apply to this transition.
                overridePendingTransition(0, R.anim.slide_out_to_bottom);
            }

            @Override
            public void onClearButtonClicked() {
                // The cart is emptied before the CANCELED result is set and the screen closes.
                ticketingManager.clearShoppingCart();
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(0, R.anim.slide_out_to_bottom);
            }

            @Override
            public void onCheckoutButtonClicked() {
                // The purchase is only started here; the screen closes with OK right away without
                // waiting for its outcome.
                ticketingManager.purchaseTickets();
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(0, R.anim.slide_out_to_bottom);
            }

            @Override
            public void onRemoveShoppingCartItem(ShoppingCart.ShoppingCartItem item) {
                // A cart item that is not a Ticket would throw ClassCastException here; this
                // handler itself does not update the view.
                Ticket ticket = (Ticket) item; // current implementation only manages tickets
                ticketingManager.removeTicketFromShoppingCart(ticket);
            }
        });

        // call here - because now view is already created
        shoppingCartView.setItems(ticketingManager.getTicketsInShoppingCart());
    }

    public void setActionBar(ActionBarController actionBar) {
        this.actionBar = actionBar;
    }
}
