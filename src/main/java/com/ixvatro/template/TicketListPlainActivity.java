/*
 * Lists ticket prices for a trip, rebuilt on every resume from values held by GlobalDataManager.
 * updateTickets shows the selected trip in a header, then fills the content either in the order
 * given by AppConfig's Ticket_List, which mixes section titles in angle brackets with ticket keys,
 * or in stored order when no such list is set. Tickets with negative fares are skipped, and when
 * no tickets are stored a single placeholder row is shown. A taxi disclaimer view, if the layout
 * has one, is shown only when a scanned ticket key contains ".Taxi". Analytics starts in onCreate
 * when an id is configured, records the list state on resume and stops in onDestroy.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ticket.TicketView;
import com.ixvatro.efa.ui.views.trip.TripView;

import java.util.List;

public class TicketListPlainActivity extends Activity {
    // app state for Google Analytics
    private static final String STATE_TICKET_LIST = "Tickets.List";

    private ActionBarController actionBar;

    /**
     * header holds the selected trip and content the ticket rows; updateTickets empties and
     * refills both.
     */
    private LinearLayout header;
    private LinearLayout content;
    /**
     * Stays null when the layout defines no ticket_list_disclaimer id, and updateTickets then
     * leaves the disclaimer alone.
     */
    private TextView disclaimerMessage;

    public ActionBarController getActionBarController() {
        return actionBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket_list_plain);

        // Get reference to data fields
        header = findViewById(R.id.ticket_lsit_header);
        content = findViewById(R.id.ticket_list_content);

        // Set up action bar
        View activityRoot = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(activityRoot, R.id.action_bar_icon, R.id.action_bar_title_text,
                R.id.action_bar_action_container));

        // Start Google Analytics if ID was set in AppConfig
        String gaId = AppConfig.getInstance().GoogleAnalytics_UA;
        // Analytics is started only for a non-empty id; a null or empty id leaves it off.
        if ((gaId != null) && (gaId.length() > 0)) {
            StateManager.getInstance().startGoogleAnalytics(gaId, getApplication());
        }

        // If the layout defines a disclaimer text view, get a reference to it -
        // its text and visibility is set later
        int disclaimerId = getResources().getIdentifier("ticket_list_disclaimer", "id", getPackageName());
        // getIdentifier returns 0 when no such id exists, so only a positive value is looked up in
        // the layout.
        if (disclaimerId > 0) {
            disclaimerMessage = findViewById(disclaimerId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StateManager.getInstance().stopGoogleAnalytics();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The state is recorded and the list rebuilt each time the screen comes back to the
        // foreground, not only on first creation.
        StateManager.getInstance().changeToState(STATE_TICKET_LIST);

        // Force an update of the UI elements
        updateTickets();

        // Prevent onscreen keyboard from being shown once activity is created
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void setActionBar(ActionBarController actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Both containers are cleared before filling, so repeated resumes never duplicate rows.
     */
    protected void updateTickets() {
        header.removeAllViews();
        // A missing "SelectedTrip" value hides the header entirely; it also disables the zone list
        // below.
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        if (trip == null) {
            header.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
            TripView tripview = new TripView(getApplicationContext(), R.layout.trip_view_centered);
            tripview.setTrip(trip);
            header.addView(tripview);
        }

        content.removeAllViews();
        @SuppressWarnings("unchecked")
        List<Ticket> tickets = (List<Ticket>) GlobalDataManager.getInstance().getGlobalValue("Tickets");

        // Each entry is either a section title wrapped in angle brackets or a ticket key; null
        // means every ticket is shown in stored order.
        String[] ticketOrder = AppConfig.getInstance().Ticket_List;

        TicketView ticketview;
        TextView sectionTitle;
        boolean taxiTicketExists = false;
        // Null or empty tickets give one placeholder row with the NoTicketInformation text and
        // fare 0; no ticket is scanned, so the disclaimer is hidden below.
        if ((tickets == null) || (tickets.size() <= 0)) {
            Ticket ticket = new Ticket();
            ticket.setName(I18n.get("NoTicketInformation"));
            ticket.setFare(0f);
            ticketview = new TicketView(this, R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
            ticketview.setExpandPrice(true);
            ticketview.setTicket(ticket);
            content.addView(ticketview);
        } else {
            if (ticketOrder != null) {
                for(int i = 0; i < ticketOrder.length; i++) {
                    // Any entry starting with '<' is a title; its first and last characters are
                    // dropped, so "<Ticket.Zones>" gives the key "Ticket.Zones" looked up in I18n.
                    if (ticketOrder[i].startsWith("<")) {
                        // text given
                        final String description = ticketOrder[i].substring(1, ticketOrder[i].length() - 1);
                        final String s = I18n.get(description);
                        sectionTitle = new TextView(getApplicationContext());
                        sectionTitle.setTextColor(Color.BLACK);
                        sectionTitle.setPadding(10, 10, 10, 10);
                        sectionTitle.setBackgroundResource(R.drawable.emphasized_bar_background);
                        sectionTitle.setText(s);
                        content.addView(sectionTitle);
                        // This section also lists the trip's tariff zones, e.g. "1, 2, 3", when
                        // "SelectedTrip" is set.
                        if (trip != null && ticketOrder[i].equals("<Ticket.Zones>")) {
                            String allZones = "";
                            // A comma and space go before every zone after the first, so the text
                            // has no leading or trailing separator.
                            for (int j = 0; j < trip.getTariffZones().size(); j++) {
                                if (j > 0) allZones += ", ";
                                allZones += trip.getTariffZones().get(j);
                            }
                            TextView zones = new TextView(getApplicationContext());
                            zones.setPadding(10, 10, 10, 10);
                            zones.setText(allZones);
                            content.addView(zones);
                        }
                    } else {
                        // ticket key given
                        for (Ticket ticket : tickets) {
                            // Check if there is a taxi ticket for later display of disclaimer message
                            if (ticket.getKey().contains(".Taxi")) {
                                // Set by any scanned ticket, even one whose key doesn't match this
                                // entry or whose fare is negative; the scan repeats for each key
                                // entry.
                                taxiTicketExists = true;
                            }

                            // Every ticket whose key equals the entry is shown, so duplicate keys
                            // give several rows, and a ticket whose key is not in Ticket_List
                            // never appears.
                            if ((ticket.getKey().equals(ticketOrder[i]))) {
                                // A negative fare hides the ticket; a fare of zero is still shown.
                                if (ticket.getFare() >= 0) {
                                    ticketview = new TicketView(this, R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
                                    ticketview.setExpandPrice(true);
                                    ticketview.setTicket(ticket);
                                    content.addView(ticketview);
                                }
                            }
                        }
                    }
                }
            } else {
                // With no configured order every ticket is shown in stored order, under the same
                // fare check and taxi scan.
                for (Ticket ticket : tickets) {
                    // Check if there is a taxi ticket for later display of disclaimer message
                    if (ticket.getKey().contains(".Taxi")) {
                        taxiTicketExists = true;
                    }

                    if (ticket.getFare() >= 0) {
                        ticketview = new TicketView(this, R.style.EfaView, AppConfig.getInstance().Ticket_List_HideUnits);
                        ticketview.setExpandPrice(true);
                        ticketview.setTicket(ticket);
                        content.addView(ticketview);
                    }
                }
            }
        }

        // If a taxi ticket is listed AND a disclaimer message view was found,
        // show the disclaimer message
        if ((disclaimerMessage != null) && taxiTicketExists) {
            // With no taxi ticket the disclaimer is hidden below.
            disclaimerMessage.setText(R.string.taxi_ticket_disclaimer_message);
            // Visible only when the view exists and a scanned key contains ".Taxi".
            disclaimerMessage.setVisibility(View.VISIBLE);
        } else if (disclaimerMessage != null) {
            // Hidden otherwise, so a disclaimer shown on an earlier resume goes away once no taxi
            // ticket remains.
            disclaimerMessage.setVisibility(View.GONE);
        }
    }
}
