/*
 * Supplies the settings and purchase UI for one ticketing backend. The purchase views inflate a
 * list-header layout with a cart button that adds a copy of the first single ticket to the
 * TicketingManager cart and starts the purchase. The settings part adds a preference category when
 * AppConfig allows changing the traffic network. Its one entry shows the stored network and opens
 * HTDTrafficNetworkSelectionDialog. After a real selection the entry's summary is rebuilt from the
 * newly saved preference, and the "htdlib_synchronized" app preference is removed.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MDVPreferenceCategory;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

public class HandyTicketDELibUI extends MobileTicketingUI
{
    /**
     * The backend this UI serves; its name tags the preference category and the ticket copies
     * placed in the cart.
     */
    HandyTicketDELib ticketing;

    public HandyTicketDELibUI(HandyTicketDELib ticketing)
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
        return createGenericPurchaseView(context, tickets);
    }

    /**
     * The summary template's "$TRAFFIC_NETWORK$" placeholder is replaced by the localized label of
     * the stored network, or by I18n "None" when nothing has been chosen yet.
     */
    private Preference generateChooseNetworkButton(PreferenceCategory preferenceCategory, final Context context)
    {
        final Preference pref = new Preference(context);

        pref.setKey("HandyTicketDEChooseNetworkButton");

        pref.setTitle(R.string.handy_ticket_prefs_trafficnetwork);
        String summary = context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
        String selectedTrafficNetworkKVP = ProfileManager.getInstance(context).getAppPreference(HTDTrafficNetworkSelectionDialog.KEY_USER_SELECTED_TRAFFIC_NETWORK);
        String shortName = "";
        if(selectedTrafficNetworkKVP != null)
        {
            // The stored value is the kvp written by the selection dialog. For example, "42" looks
            // up the entry with kvp 42, and its net "ABC" becomes the label for
            // "HandyTicketDE.TN.ABC".
            int kvp = Integer.parseInt(selectedTrafficNetworkKVP);
            shortName = I18n.get("HandyTicketDE.TN."+HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworks(context).get(kvp).net);
            summary = summary.replace("$TRAFFIC_NETWORK$", shortName);
        }
        else
            summary = summary.replace("$TRAFFIC_NETWORK$", I18n.get("None"));

        pref.setSummary(summary);

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // A new dialog is built on each click, so the asset is re-read every time the
                // entry is tapped.
                new HTDTrafficNetworkSelectionDialog(context, new HTDTrafficNetworkSelectionDialog.SelectionDialogListener()
                {
                    public void onDialogClosed(HTDTrafficNetworkSelectionDialog.TrafficNetwork selectedTN)
                    {  // always called on UI Thread
                        // A cancelled dialog passes null, which leaves the summary and the sync
                        // flag unchanged.
                        if(selectedTN != null)
                        {
                            String summary = context.getString(R.string.handy_ticket_prefs_trafficnetwork_summary);
                            // This reads back the kvp that the dialog saved just before it called
                            // this listener, so the summary shows the new choice.
                            String selectedTrafficNetworkKVP = ProfileManager.getInstance(context).getAppPreference(HTDTrafficNetworkSelectionDialog.KEY_USER_SELECTED_TRAFFIC_NETWORK);
                            String shortName = "";
                            if(selectedTrafficNetworkKVP != null)
                            {
                                int kvp = Integer.parseInt(selectedTrafficNetworkKVP);
                                shortName = I18n.get("HandyTicketDE.TN."+HTDTrafficNetworkSelectionDialog.getAvailableTrafficNetworks(context).get(kvp).net);
                                summary = summary.replace("$TRAFFIC_NETWORK$", shortName);
                            }
                            else
                                summary = summary.replace("$TRAFFIC_NETWORK$", I18n.get("None"));
                            pref.setSummary(summary);

                            // now reset the synch
                            ProfileManager.getInstance(context).removeAppPreference("htdlib_synchronized");  // lets resync next time !!!
                        }
                    }
                }).show();
                // Returning true marks the click as handled.
                return true;
            }
        });
        return pref;
    }


    @Override
    public View generateCommonPurchaseView(final Context context, List<Ticket> tickets) {
        return createGenericPurchaseView(context, tickets);
    }

    /**
     * It uses the same single-ticket and network checks as the row builder of the other backend's
     * UI. The layout handy_ticket_list_header must contain a TextView header_title and an
     * ImageButton purchase_button, because both are cast directly.
     */
    protected View createGenericPurchaseView(final Context context, List<Ticket> tickets)
    {
        if(AppConfig.getInstance().Ticket_ShowGenercPurchaseButton)
        {
            Ticket singleTicket = null;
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
                if(AppConfig.getInstance().Ticketing_PurchasableNetworks != null  // restricted network
                        && AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(singleTicket.getTrafficNetworkId()) == false)
                    allowed = false;

                if(allowed == false)
                    return null;

                // Inflated with a null parent, so the caller decides where the returned header is
                // attached.
                final LinearLayout list_header = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.handy_ticket_list_header, null);
                LinearLayout.LayoutParams llp = UIHelper.generateLLParamsWrapContentMatchParent();
                llp.weight = 1.0f;
                TextView tvTitle = (TextView)list_header.findViewById(R.id.header_title);
                tvTitle.setText(context.getString(R.string.ticketingGenericPurchaseButton));
                tvTitle.setLayoutParams(llp);
                {
                    LinearLayout.LayoutParams llp2 = UIHelper.generateLLParamsWrapContentMatchParent();

                    ImageButton ibPurchase = (ImageButton)list_header.findViewById(R.id.purchase_button);
                    ibPurchase.setImageResource(R.drawable.shopping_cart);

                    ibPurchase.setLayoutParams(llp2);
                    ibPurchase.setContentDescription(context.getString(R.string.purchase));
                    final Ticket fSingleTicket = singleTicket;
                    ibPurchase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A MobileTicketingException from inject is ignored, and the ticket is
                            // still added and purchased.
                            ITicketingManager ticketingManager = TicketingManager.getInstance();
                            try {
                                ticketingManager.inject(context);
                            } catch (MobileTicketingException e) {
                            }
                            // The backend name is set on the copy rather than on the Ticket held
                            // in the list.
                            Ticket ticket = fSingleTicket.copy();
                            ticket.setSelectedTicketingBackend(ticketing.getName());

                            ticketingManager.addToCart(ticket);  // first check if it is right to just use single tickets...

                            // Runs after addToCart, so the purchase includes this ticket.
                            ticketingManager.purchaseTickets();
                        }
                    });

                    return list_header;
                }
            }
        }
        return null;
    }


    @Override
    public PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen preferenceScreen) {
        // The category is tagged with the backend name through setMdvExtra.
        final PreferenceCategory category = new MDVPreferenceCategory(context);
        ((MDVPreferenceCategory)category).setMdvExtra(ticketing.getName());
        category.setTitle(R.string.handy_ticket_de);
        // With ordering as added plus setOrder(Integer.MAX_VALUE), the network entry sorts last.
        category.setOrderingAsAdded(true);

        Preference pref = null;

        if(AppConfig.getInstance().HandyTicketDE_AllowTrafficNetworkChange)
        {
            pref = generateChooseNetworkButton(category, context);
            pref.setOrder(Integer.MAX_VALUE);
        }

        // When network changes are not allowed there is no entry, so the screen is left untouched
        // and null is returned.
        if(pref != null)
        {
            // The category is attached to the screen before the entry is added, the order Android
            // preference groups need so the child can bind to the screen's PreferenceManager.
            preferenceScreen.addPreference(category);

            if(pref != null)
                category.addPreference(pref);
            return category;
        }
        return null;
    }
}
