/*
 * Shows the tickets available for one trip, given the zones the trip passes and the zones the user
 * already holds, which are stored as a comma-separated app preference under MY_TICKETS_ZONES.
 * onCreate reads the trip, tickets and zone texts from the arguments, subtracts the held zones to
 * get the zones to pay, and hands a copy of the trip with those zones and tickets to the shared
 * ticketing manager. onCreateView rechecks the preference, which the MyTickets screen may have
 * changed, and builds the layout. When no tickets were passed or the held zones changed, it
 * requests filtered fares, and the response rebuilds the manager state and the list on the UI
 * thread. Tapping a ticket row buys the matching ticket through the manager.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequestWithFilteredFares;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Tariffs information fragment
 */
public class ConnectionTicketsFragment extends SJPFragment implements IHttpListener {
    /**
     * Shared singleton; initTicketManager and ticketClicked cast it to TicketingManager to reach
     * the shared available-tickets result, so the instance must be of that class.
     */
    protected final ITicketingManager ticketingManager = TicketingManager.getInstance();
    private TextView zonesToPass;
    private TextView myTicketsSelectedZones;
    private TextView countOfZonesToPay;
    private Trip selectedTrip;
    /**
     * Set from the arguments in onCreate, where it may be null, and replaced by each filtered-fare
     * response; null is what makes onCreateView start a request.
     */
    private ArrayList<Ticket> tickets = new ArrayList<>();
    /**
     * Rows that initTickets added to ticketsContainer, kept so the next call can remove exactly
     * those rows before adding new ones.
     */
    private ArrayList<View> ticketViews = new ArrayList<>();
    private LinearLayout ticketsContainer;
    private LayoutInflater inflater;
    private View scrollLayout;
    private View progressLayout;
    private View selectedZonesLayout;
    /**
     * These offline prices are filled while initTickets walks the list and are not reset between
     * calls, so a price found in an earlier call still lets a mobile variant be shown.
     */
    private String singleTicketAdultOfflinePrice = "";
    private String singleTicketKidOfflinePrice = "";
    private String feinstaubTicketOfflinePrice = "";
    private boolean firstInit;
    /**
     * Comma-separated zones from the arguments; an entry may join two zones with a slash, as in
     * 20/30.
     */
    private String passedZones;
    private String mainZonesCount;
    private String selectedZonesString;
    /**
     * Snapshot of the preference taken by calculateZonesToPay; onCreateView compares it with a
     * fresh read to detect zones changed on the MyTickets screen.
     */
    private String selectedZonesStringForTicketManager;
    /**
     * Sorted zones to pay, handed to tr as its tariff zones.
     */
    private TreeSet<String> zonesToPaySet;
    /**
     * Trip given to loadAvailableTickets and later used as the key when ticketClicked looks up the
     * loaded tickets, so it must be built before any row is tapped.
     */
    private Trip tr;
    private WhiteBackgroundButton mySettingsButton;
    /**
     * Held zones split on commas without trimming; sent with filtered-fare requests and copied
     * into controlZoneList.
     */
    private ArrayList<String> zonesList;
    private boolean isNetzSelected = false;
    /**
     * Held zones as they were at the end of the last onCreateView, used to tell whether a return
     * from MyTickets changed them.
     */
    private ArrayList<String> controlZoneList = new ArrayList<>();

    /**
     * Builds zonesToPaySet as the trimmed passed zones minus the held zones, matched as whole
     * strings. Example: passed "10, 20/30, 40" with held "30" gives {10, 20/30, 40}, because the
     * combined entry does not equal 30; initLayout's count splits such entries instead. Does
     * nothing while passedZones is null.
     */
    private void calculateZonesToPay() {
        if (passedZones != null) {
            selectedZonesStringForTicketManager = ProfileManager.getInstance().getAppPreference("MY_TICKETS_ZONES", "");
            // An empty preference leaves zonesList as it was, which is null on the first call.
            if (!"".equals(selectedZonesStringForTicketManager)) {
                zonesList = new ArrayList<String>(Arrays.asList(selectedZonesStringForTicketManager.split(",")));
            }
            String[] tempList = passedZones.split(",");
            zonesToPaySet = new TreeSet<>();
            // save all zones to pass to use this for ticket setter in TicketingManager
            for (int i = 0; i < tempList.length; i++) {
                zonesToPaySet.add(tempList[i].trim());
            }
            // remove selected zones from zones to pay
            String[] zones = selectedZonesStringForTicketManager.split(",");
            Set<String> set = new HashSet<>();
            for (int i = 0; i < zones.length; i++) {
                try {
                    set.add(zones[i].trim());
                } catch (NumberFormatException nfe) {
                    continue;
                }
            }
            // The held zones are trimmed here, while the passed zones were trimmed on insert, so
            // spaces after commas on either side still match.
            zonesToPaySet.removeAll(set);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments must hold Trip, Tickets, PassedZones and ZoneCountText. The zones to pay are
        // computed first because initTicketManager copies them into tr; with no tickets passed,
        // initTicketManager does nothing and the filtered request in onCreateView supplies them.
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        selectedTrip = (Trip) getArguments().getSerializable("Trip");
        tickets = (ArrayList<Ticket>) getArguments().getSerializable("Tickets");
        passedZones = getArguments().getString("PassedZones");
        mainZonesCount = getArguments().getString("ZoneCountText");
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        calculateZonesToPay();
        initTicketManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs again when the user comes back from MyTickets while the fields keep their values,
        // so every decision below reads state left by earlier passes.
        rootView = inflater.inflate(R.layout.fragment_connection_tickets, container, false);

        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.ticket_list_title));
        selectedZonesString = ProfileManager.getInstance().getAppPreference("MY_TICKETS_ZONES", "");
        // Recomputes only when a snapshot exists, it differs from the fresh value and the fresh
        // value is not empty; in the other case zonesList is refreshed from the preference without
        // touching the ticket manager.
        if (selectedZonesStringForTicketManager != null && !selectedZonesStringForTicketManager.equals(selectedZonesString) && !"".equals(selectedZonesString)) {
            calculateZonesToPay();
            initTicketManager();
        } else {
            if (!"".equals(selectedZonesString)) {
                zonesList = new ArrayList<String>(Arrays.asList(selectedZonesString.split(",")));
            }
        }
        // A zone count text of "0" sets isNetzSelected, which blocks the first filtered request
        // and makes initLayout show that count as it is.
        if ("0".equals(mainZonesCount)) {
            isNetzSelected = true;
        }

        // Needs selectedZonesString and isNetzSelected set above, since it reads both.
        initLayout();
        /**
         * This can happen when user change zones for tickets on MyTickets screen. We load all offline tickets when user land on Connection tickets list fragment
         * but when user comes back from MyTickets fragment and add or remove some zones then tickets needs to be reloaded
         * */
        int size = controlZoneList.size();
        // First entry with no tickets passed: fares filtered by the held zones are requested, and
        // onResponseReceived fills the list and hides the dialog.
        if (!"".equals(selectedZonesString) && tickets == null && !isNetzSelected) {
            mainActivity.showProgressDialog();
            mySettingsButton.setVisibility(View.GONE);
            // request ticket with filters
            TripRequestWithFilteredFares request = new TripRequestWithFilteredFares(selectedTrip, zonesList, this);
            request.start();
        } else if (!"".equals(selectedZonesString) && controlZoneList.size() > 0) {
            boolean zonesChanged = !new HashSet<>(controlZoneList).equals(new HashSet<>(zonesList));
            controlZoneList.removeAll(zonesList);
            if (zonesChanged) {
                mainActivity.showProgressDialog();
                mySettingsButton.setVisibility(View.GONE);
                // request ticket with filters
                TripRequestWithFilteredFares request = new TripRequestWithFilteredFares(selectedTrip, zonesList, this);
                request.start();
            }
        } else {
            mainActivity.hideProgressDialog();
        }
        // save all selected zones for control
        if (zonesList != null) {
            // Copied so later changes to zonesList do not alter the reference kept for the next
            // comparison.
            controlZoneList = new ArrayList<String>(zonesList);
        }
        return rootView;
    }

    /**
     * Wires the views and both MyTickets buttons, fills origin and destination, counts the zones
     * still to pay and then chooses between the ticket list, the network count and the MyTickets
     * prompt.
     */
    private void initLayout() {
        // progressLayout
        progressLayout = rootView.findViewById(R.id.ticket_list_progress_layout);
        selectedZonesLayout = rootView.findViewById(R.id.connection_tickets_selected_zones_layout);
        selectedZonesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyTicketsFragment fragment = new MyTicketsFragment();
                mainActivity.addFragment(fragment);
            }
        });

        scrollLayout = rootView.findViewById(R.id.ticket_list_scrollview);

        // mySettingsButton
        mySettingsButton = (WhiteBackgroundButton) rootView.findViewById(R.id.connection_tickets_my_tickets_button);
        mySettingsButton.setTitle(getResources().getString(R.string.connection_tickets_mytickets_button));
        mySettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyTicketsFragment fragment = new MyTicketsFragment();
                mainActivity.addFragment(fragment);
            }
        });

        // from text
        TextView origin = (TextView) rootView.findViewById(R.id.ticket_list_origin_text);
        // Origin and Destination must already be stored as Odv values in GlobalDataManager, or
        // this cast or call fails.
        origin.setText(((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getFullNameWithoutPlatform());
        // to text
        TextView destination = (TextView) rootView.findViewById(R.id.ticket_list_destination_text);
        destination.setText(((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getFullNameWithoutPlatform());
        // ticket container layout
        ticketsContainer = (LinearLayout) rootView.findViewById(R.id.ticket_list_item_container);
        // zone count
        countOfZonesToPay = (TextView) rootView.findViewById(R.id.ticket_list_zone_count_text);
        // zones to pass
        zonesToPass = (TextView) rootView.findViewById(R.id.ticket_list_zone_numbers_text);
        // zones pass label
        if (passedZones != null) {
            zonesToPass.setText(passedZones);
            // The count removes any passed entry equal to a held zone and any slash entry where
            // either part equals one. Example: passed "10, 20/30, 40" with held "30" leaves {10,
            // 40}, shown as 2.
            String[] tempList = passedZones.split(",");
            Set<String> set = new HashSet<>();
            // save all zones to pass
            for (int i = 0; i < tempList.length; i++) {
                set.add(tempList[i].trim());
            }
            // Held parts are compared untrimmed, while passed parts are trimmed, so a held value
            // with spaces does not match.
            String[] selectedZones = selectedZonesString.split(",");
            Set<String> selectedZonesSet = new HashSet<>();
            // drop every zone to pass that matches a selected zone
            for (int i = 0; i < selectedZones.length; i++) {
                String selectedZone = selectedZones[i];
                // find and remove if exist selectedZone
                Iterator<String> iter = set.iterator();
                while (iter.hasNext()) {
                    String zone = iter.next();
                    if (zone.contains("/")) {
                        String[] twoZones = zone.split("/");
                        for (String twoZone : twoZones) {
                            if (twoZone.equals(selectedZone)) {
                                iter.remove();
                                break;
                            }
                        }
                        continue;
                    }
                    if (zone.equals(selectedZone)) {
                        iter.remove();
                    }
                }
            }
            set.removeAll(selectedZonesSet);

            countOfZonesToPay.setText(Integer.toString(set.size()));
        }

        myTicketsSelectedZones = (TextView) rootView.findViewById(R.id.connection_tickets_mytickets_selected_zones_text);
        if (!"".equals(selectedZonesString)) {
            myTicketsSelectedZones.setText(selectedZonesString);
        }

        // Lists tickets only when some exist and zones are held; otherwise it shows the network
        // count, or, unless the count reads "0", shows the MyTickets button in place of the list.
        if (tickets != null && tickets.size() > 0 && !"".equals(selectedZonesString)) {
            initTickets();
        } else if (isNetzSelected) {
            countOfZonesToPay.setText(mainZonesCount);
        } else if (!"0".equals(countOfZonesToPay.getText())) {
            mySettingsButton.setVisibility(View.VISIBLE);
            scrollLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing happens while tickets is null. The manager is injected with the activity only when
     * no shared result exists yet, then tr is built from copies of the selected trip's partial
     * trips, the zones to pay and every current ticket, and loading starts.
     */
    private void initTicketManager() {
        if (tickets != null) {
            if (((TicketingManager) ticketingManager).getAvailableTicketsSharedResult() != null) {
                firstInit = false;
            } else {
                try {
                    ticketingManager.inject(getActivity());
                } catch (MobileTicketingException e) {
                    // A failed injection is only logged; loading below still runs.
                    MDVLogger.e("TicketingBaseActivity", e.getLocalizedMessage(), e);
                }
            }
            // create trip with filtered tariffs
            tr = new Trip();
            // add all partial trips
            tr.setPartialTrips(new ArrayList<>(selectedTrip.getPartialTrips()));
            // add all zone to pay
            if (zonesToPaySet != null)
                tr.setTariffZones(new ArrayList<String>(zonesToPaySet));
            // add all tickets found before from received trip
            for (Ticket ticket : tickets) {
                tr.addTicket(ticket);
            }
            ticketingManager.loadAvailableTickets(tr, getActivity());
        }
    }

    /**
     * Rebuilds the rows from the current tickets. Config names up to the "<Ticket.OTHERS>" marker
     * form the allowed keys; uids are checked and ordered, and each ticket is then skipped,
     * renamed or shown according to its key.
     */
    private void initTickets() {
        //clear all previous results
        for (View view : ticketViews) {
            ticketsContainer.removeView(view);
        }
        ticketViews.clear();
        // Ticket_List must hold the marker and at least one entry before it; otherwise one group
        // is empty and remove(0) below throws IndexOutOfBoundsException.
        ArrayList<String> orderedNetzTickets = new ArrayList<String>(Arrays.asList(AppConfig.getInstance().Ticket_List));
        ArrayList<String> ortTickets = new ArrayList<String>();
        ArrayList<String> directionTickets = new ArrayList<String>();
        TreeMap<String, Ticket> ticketsToShow = new TreeMap<String, Ticket>();
        boolean isNetzTicket = true;
        for (String ticketName : orderedNetzTickets) {
            if ("<Ticket.OTHERS>".equals(ticketName)) {
                isNetzTicket = false;
            }
            if (isNetzTicket) {
                ortTickets.add(ticketName);
            } else {
                directionTickets.add(ticketName);
            }
        }
        // drop the leading entry of each group
        ortTickets.remove(0);
        // The first entry of directionTickets is the marker itself.
        directionTickets.remove(0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // get positions of ortard and netz tickets
        int ortardTickPosition = -1;
        int netzTickPosition = -1;
        for (Ticket ticket : tickets) {
            try {
                // An empty, null or non-numeric uid becomes "-1" so the parses below cannot throw;
                // tickets after the loop breaks are left unchecked.
                if (ticket.getUid().isEmpty())
                    ticket.setUid("-1");
                Integer.parseInt(ticket.getUid());
            } catch (Exception ex) {
                ticket.setUid("-1");
            }
            // Records an index for a uid in 173..179 and one for a uid in 22..28, stopping once
            // both ranges have been seen.
            if (Integer.parseInt(ticket.getUid()) >= 173 && Integer.parseInt(ticket.getUid()) <= 179) {
                ortardTickPosition = tickets.indexOf(ticket);
            } else if (Integer.parseInt(ticket.getUid()) >= 22 && Integer.parseInt(ticket.getUid()) <= 28) {
                netzTickPosition = tickets.indexOf(ticket);
            }
            if (ortardTickPosition != -1 && netzTickPosition != -1) {
                break;
            }
        }
        // Puts the 173..179 ticket ahead of the 22..28 one. Example: indexes 3 and 1 are swapped,
        // so the former shows at 1.
        if (ortardTickPosition != -1 && netzTickPosition != -1 && ortardTickPosition > netzTickPosition) {
            Collections.swap(tickets, ortardTickPosition, netzTickPosition);
        }

        for (Ticket ticket : tickets) {
            // Only keys listed before the marker, uid "29" or the key "Kurzstrecke" get a row.
            if (!ortTickets.contains(ticket.getKey()) && !"29".equals(ticket.getUid()) && !"Kurzstrecke".equals(ticket.getKey()))
                continue;
            final View ticketView = inflater.inflate(R.layout.connection_tickets_fragment_item_mobil, null);
            View button = ticketView.findViewById(R.id.ticket_list_item_button_layout);
            TextView title = (TextView) ticketView.findViewById(R.id.ticket_list_item_title);
            TextView price = (TextView) ticketView.findViewById(R.id.ticket_list_item_price);
            TextView additional_info = (TextView) ticketView.findViewById(R.id.ticket_list_item_additional_info);
            ImageView icon = (ImageView) ticketView.findViewById(R.id.ticket_list_item_icon);
            icon.setVisibility(View.VISIBLE);
            // A short-trip ticket also replaces the zone count text with "Kurzstrecke".
            if (AppConfig.getInstance().Ticket_ShortTripTicketID.equals(ticket.getUid()) || "Kurzstrecke".equals(ticket.getKey())) {
                ticket.setName(getResources().getString(R.string.short_trip_ticket));
                countOfZonesToPay.setText("Kurzstrecke");
            } else if ("SINGLE_TICKET".equals(ticket.getKey()) || "Einzelfahrschein".equals(ticket.getKey()) || "StadtTicket EinzelTicket Marbach".equals(ticket.getKey())) {
                singleTicketAdultOfflinePrice = ticket.getFormattedPrice();
                continue;
            } else if ("SINGLE_TICKET.Child".equals(ticket.getKey()) || "Einzelfahrschein.Child".equals(ticket.getKey())) {
                singleTicketKidOfflinePrice = ticket.getFormattedPrice();
                continue;
            } else if ("EinzelTicket Mobil".equals(ticket.getKey())) {
                // The adult mobile single needs a known offline price and no ticket in the
                // 173..179 range.
                if (!"".equals(singleTicketAdultOfflinePrice) && ortardTickPosition == -1) {
                    singleTicketAdultOfflinePrice.equals(ticket.getFormattedPrice());
                    ticket.setName(getResources().getString(R.string.single_trip_ticket));
                } else { // skip without offline price or when an ortard ticket is present
                    continue;
                }
            } else if ("EinzelTicket Mobil.Child".equals(ticket.getKey())) {
                singleTicketKidOfflinePrice.equals(ticket.getFormattedPrice());
                ticket.setName(getResources().getString(R.string.single_trip_ticket_kid));
            } else if ("Feinstaubticket".equals(ticket.getKey())) {
                feinstaubTicketOfflinePrice = ticket.getFormattedPrice();
                continue;
            } else if ("Mobile FeinStaubTicket".equals(ticket.getKey())) {
                if (feinstaubTicketOfflinePrice.equals("")) {
                    continue; // same logic as for single tickets
                }
                ticket.setName(getResources().getString(R.string.feinstaub_ticket));
            } else if ("WochenTicket".equals(ticket.getKey())) {
                ticket.setName(getResources().getString(R.string.week_ticket));
            } else if ("MonatsTicket".equals(ticket.getKey())) {
                ticket.setName(getResources().getString(R.string.month_ticket));
            } else if ("EinzelTagesTicket (Automat)".equals(ticket.getKey()) || "GruppenTagesTicket (Automat)".equals(ticket.getKey())) {
                // vending machine day tickets are not listed
                continue;
            }

            // Tickets that matched no branch keep their own name.
            title.setText(ticket.getName());

            price.setText(ticket.getFormattedPrice());
            // The ticket rides on the row as its tag, so the shared listener body reads it back on
            // tap.
            button.setTag(ticket);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConnectionTicketsFragment.this.ticketClicked((Ticket) view.getTag());
                }
            });
            ticketViews.add(ticketView);
            ticketsContainer.addView(ticketView);
        }
        // An empty list resets the count to "0"; a non-empty list that is fully filtered out keeps
        // the count.
        if (tickets.size() == 0) {
            countOfZonesToPay.setText("0");
        }
    }

    /**
     * Requires at least one ticketing backend and a shared result from initTicketManager, or this
     * throws. The ticket loaded for tr whose uid matches case-insensitively replaces the row's
     * ticket; the cart is then cleared and that single ticket bought. If no tickets are stored for
     * tr, nothing is bought.
     */
    private void ticketClicked(Ticket item) {
        item.setSelectedTicketingBackend(ticketingManager.getTicketingBackends().get(0).mobileTicketing.getName());
        List<Ticket> avaliableTickets = ((TicketingManager) ticketingManager).getAvailableTicketsSharedResult().getTicketsOfTrip(tr);
        Ticket ticketToBuy = item;

        if (avaliableTickets != null) {
            for (Ticket ticket : avaliableTickets) {
                if (ticket.getUid() != null && ticket.getUid().equalsIgnoreCase(item.getUid())) {
                    ticketToBuy = ticket;
                    break;
                }
            }
            ticketingManager.clearShoppingCart();
            ticketingManager.addToCart(ticketToBuy);
            ticketingManager.purchaseTickets();
        }
    }

    @Override
    public void onResponseReceived(HttpRequest httpRequest) {
        if (httpRequest instanceof TripRequestWithFilteredFares) {
            // Stored before the activity check, so a detached fragment still keeps the newest
            // tickets for its next view.
            tickets = ((TripRequestWithFilteredFares) httpRequest).getTickets();
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Ticket manager and view work run on the UI thread and are skipped when the fragment
            // is no longer added, since its views may be gone.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // The manager is reloaded with the new tickets before the rows are
                        // rebuilt, and the list is shown again because initLayout may have hidden
                        // it.
                        initTicketManager();
                        initTickets();
                        scrollLayout.setVisibility(View.VISIBLE);
                        mainActivity.hideProgressDialog();
                    }
                }
            });
        }
    }

    /**
     * Partial content is ignored; only a completed filtered-fare response updates the list.
     */
    @Override
    public void onContentUpdate(HttpRequest httpRequest) {

    }

    /**
     * Aborted requests are ignored, so the progress dialog and the hidden button keep their state.
     */
    @Override
    public void onAborted(HttpRequest httpRequest) {

    }


}
