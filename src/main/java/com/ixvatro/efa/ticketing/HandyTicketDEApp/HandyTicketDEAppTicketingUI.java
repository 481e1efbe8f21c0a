/*
 * Builds the purchase UI for one ticketing backend. The ticket-details and welcome views are not
 * provided and return null, while the ticket-list header and the common purchase view both come
 * from createGenericPurchaseView. When AppConfig enables it, that method finds the first single
 * ticket in the offered list and checks its traffic network against the purchasable networks. If
 * both pass, it returns a horizontal row with a label and a cart button. Tapping the button puts a
 * copy of that ticket, tagged with this backend's name, into the shared TicketingManager cart and
 * starts the purchase.
 */
package com.ixvatro.efa.ticketing.HandyTicketDEApp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

public class HandyTicketDEAppTicketingUI extends MobileTicketingUI
{
    /**
     * The backend this UI belongs to; only its name is read, to tag the ticket copy added to the
     * cart.
     */
    HandyTicketDEAppTicketing ticketing;

    public HandyTicketDEAppTicketingUI(HandyTicketDEAppTicketing ticketing)
    {
        this.ticketing = ticketing;
    }


    @Override
    public LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback) {
        return null;
    }

    @Override
    public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
        return null;
    }


    @Override
    public View generateAvailableTicketsListHeaderView(final Context context, List<Ticket> tickets)
    {
        // Each call builds a new view tree from the given ticket list, the same as
        // generateCommonPurchaseView.
        return createGenericPurchaseView(context, tickets);
    }


    @Override
    public View generateCommonPurchaseView(final Context context, List<Ticket> tickets) {
        return createGenericPurchaseView(context, tickets);
    }

    /**
     * Returns null when the config switch is off, when no ticket qualifies as single, or when its
     * network is not purchasable; otherwise returns the label-and-button row.
     */
    protected View createGenericPurchaseView(final Context context, List<Ticket> tickets)
    {
        if(AppConfig.getInstance().Ticket_ShowGenercPurchaseButton)
        {
            Ticket singleTicket = null;
            // The first match wins: key "SINGLE_TICKET", or a name containing the configured
            // identifier if one is set. For example, with identifier "Single", a ticket named
            // "Single ride" matches.
            for(Ticket ticket : tickets)
            {
                if(ticket.getKey().equals("SINGLE_TICKET")
                        || (AppConfig.getInstance().Ticket_SingleTicketIdentifier != null && ticket.getName().contains(AppConfig.getInstance().Ticket_SingleTicketIdentifier)))
                {
                    singleTicket = ticket;
                    break;
                }
            }

            if(singleTicket != null)
            {
                boolean allowed = true;
                // A null network list means no restriction; otherwise the single ticket's network
                // id must be in that list.
                if(AppConfig.getInstance().Ticketing_PurchasableNetworks != null  // restricted network
                        && AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(singleTicket.getTrafficNetworkId()) == false)
                    allowed = false;

                if(allowed == false)
                    return null;

                LinearLayout llTitle = new LinearLayout(context);
                llTitle.setOrientation(LinearLayout.HORIZONTAL);

                // Weight 1 lets the label take the width left over, which pushes the cart button
                // to the end of the row.
                LinearLayout.LayoutParams llp = UIHelper.generateLLParamsWrapContentMatchParent();
                llp.weight = 1.0f;
                TextView tvTitle = new TextView(context);
                tvTitle.setText(context.getString(R.string.ticketingGenericPurchaseButton));
                tvTitle.setTextColor(Color.BLACK);
                tvTitle.setGravity(Gravity.CENTER_VERTICAL);
                tvTitle.setLayoutParams(llp);
                llTitle.addView(tvTitle);
                {
                    LinearLayout.LayoutParams llp2 = UIHelper.generateLLParamsWrapContentMatchParent();

                    ImageButton ibPurchase = new ImageButton(context);
                    ibPurchase.setImageResource(R.drawable.shopping_cart);

                    // The 20 dp padding and 50 dp minimum width are converted to pixels for this
                    // context's screen density.
                    int padding = UIHelper.convertDpToPixelAsInt(20, context);
                    ibPurchase.setPadding(padding, padding, padding, padding);

                    ibPurchase.setMinimumWidth(UIHelper.convertDpToPixelAsInt(50, context));


                    ibPurchase.setLayoutParams(llp2);
                    ibPurchase.setContentDescription(context.getString(R.string.purchase));
                    llTitle.addView(ibPurchase);

                    // Held in a final local so the anonymous click listener can use it.
                    final Ticket fSingleTicket = singleTicket;
                    ibPurchase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ITicketingManager ticketingManager = TicketingManager.getInstance();
                            try {
                                // A MobileTicketingException from inject is ignored, and adding to
                                // the cart and purchasing still go ahead.
                                ticketingManager.inject(context);
                            } catch (MobileTicketingException e) {
                            }
                            // The backend name is set on the copy, not on the Ticket object held
                            // in the list.
                            Ticket ticket = fSingleTicket.copy();
                            ticket.setSelectedTicketingBackend(ticketing.getName());

                            ticketingManager.addToCart(ticket);  // first check if it is right to just use single tickets...

                            // Runs after addToCart, so the cart already holds this ticket when the
                            // purchase starts.
                            ticketingManager.purchaseTickets();
                        }
                    });

                    return llTitle;
                }
            }
        }
        return null;
    }
}
