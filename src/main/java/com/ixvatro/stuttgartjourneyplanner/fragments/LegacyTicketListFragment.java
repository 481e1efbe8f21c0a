/*
 * Shows the tickets available for one trip and starts the purchase of the one the user taps.
 * onCreate reads the trip from the arguments, prepares the ticketing manager, starts loading the
 * trip's available tickets and reads the user's saved ticket zones. onCreateView rebuilds the
 * layout through initLayout and initTickets, which add a tariff-info button and one row per
 * ticket. The info button either opens ConnectionTicketsFragment directly or first runs a
 * TripRequestWithFilteredFares, whose response arrives in onResponseReceived. The static progress
 * and scroll views are shared with other code and are cleared in onDestroyView only while they
 * still belong to this instance.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.TripHelper;
import com.ixvatro.efa.http.trip.TripRequestWithFilteredFares;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.PromoBannerManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.PromoBannerView;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;
import com.ixvatro.template.TicketingBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class LegacyTicketListFragment extends SJPFragment implements IHttpListener {
    private View rootView;
    private LayoutInflater inflater;
    /**
     * Static, so other code can reach the current instance's views; onDestroyView resets both to
     * null only if they still hold this fragment's views.
     */
    public static View progressLayout;
    public static View scrollLayout;
    private LinearLayout ticketsContainer;
    private LinearLayout bannerNoteWrapper;
    private ImageView netImageView;
    /**
     * Threshold for the price warning on the mobile single ticket; a tapped ticket whose fare is
     * above it gets a confirmation dialog first.
     */
    private float paperTicketFare;

    private TextView countOfZonesToPay;
    private TextView numberOfZonesToPass;
    private TextView dayTicketOnlineAddInfoView;
    private TextView groupTicketOnlineAddInfoView;
    /**
     * Zones from the MY_TICKETS_ZONES preference, split on commas, or null when that preference is
     * empty; null versus non-null decides the info button's subtitle and click path.
     */
    private ArrayList<String> zonesList;

    public Trip selectedTrip;

    private List<Ticket> tickets;
    private TripHelper ticketHelper;

    private String singleTicketAdultOfflinePrice = "";
    private String singleTicketKidOfflinePrice = "";
    private String dayticketOnlinePrice = "";
    private String groupticketOnlinePrice = "";
    private String feinstaubTicketOfflinePrice = "";

    /**
     * Shared ticketing singleton; onCreate and ticketClicked cast it to TicketingManager to reach
     * the shared result of loaded tickets.
     */
    protected final ITicketingManager ticketingManager = TicketingManager.getInstance();
    private boolean firstInit = true;

    @Override
    public void onContentUpdate(HttpRequest httpRequest) {
        // Only logs; no view state changes on content updates.
        Log.e("KA", "Trip added");
    }

    @Override
    public void onResponseReceived(HttpRequest httpRequest) {
        // Only the filtered-fares request started by the info button is handled. Its tickets go to
        // ConnectionTicketsFragment together with the trip and the passed-zones text, under the
        // keys "Trip", "PassedZones" and "Tickets".
        if (httpRequest instanceof TripRequestWithFilteredFares) {
            ArrayList<Ticket> tickets = ((TripRequestWithFilteredFares) httpRequest).getTickets();
            ConnectionTicketsFragment connectionTicketsFragment = new ConnectionTicketsFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("Trip", selectedTrip);
            bundle.putString("PassedZones", numberOfZonesToPass.getText().toString());
            bundle.putSerializable("Tickets", tickets);
            connectionTicketsFragment.setArguments(bundle);
            mainActivity.addFragment(connectionTicketsFragment);

        }
    }

    @Override
    public void onAborted(HttpRequest httpRequest) {
    }

    private void initLayout() {
        // Assigns the static fields to this instance's views, so the progress and scroll views in
        // use are always the ones from the latest created view.
        progressLayout = rootView.findViewById(R.id.ticket_list_progress_layout);
        scrollLayout = rootView.findViewById(R.id.ticket_list_scrollview);
        // The content is shown straight away with the progress view hidden, because the ticket
        // rows come from the trip already in hand.
        progressLayout.setVisibility(View.GONE);
        scrollLayout.setVisibility(View.VISIBLE);

        // Origin and Destination must already be stored as Odv values in GlobalDataManager; the
        // header shows their full names without the platform.
        String odvFrom = ((Odv) GlobalDataManager.getInstance().getGlobalValue("Origin")).getFullNameWithoutPlatform();
        String odvTo = ((Odv) GlobalDataManager.getInstance().getGlobalValue("Destination")).getFullNameWithoutPlatform();

        TextView textViewFrom = (TextView) rootView.findViewById(R.id.ticket_list_origin_text);
        textViewFrom.setText(odvFrom);
        TextView textViewTo = (TextView) rootView.findViewById(R.id.ticket_list_destination_text);
        textViewTo.setText(odvTo);

        ticketsContainer = (LinearLayout) rootView.findViewById(R.id.ticket_list_item_container);
        bannerNoteWrapper = (LinearLayout) rootView.findViewById(R.id.ticket_list_banner_note_wrapper);

        // Add promo banner if needed
        if (PromoBannerManager.getInstance().isEnabled()) {
            // The overview banner is added only while the promo banner manager is enabled;
            // otherwise the wrapper stays empty.
            bannerNoteWrapper.addView(new PromoBannerView(context, PromoBannerManager.BannerNoteType_TICKETOVERVIEW));
        }


        countOfZonesToPay = (TextView) rootView.findViewById(R.id.ticket_list_zone_count_text);
        numberOfZonesToPass = (TextView) rootView.findViewById(R.id.ticket_list_zone_numbers_text);
        netImageView = (ImageView) rootView.findViewById(R.id.net_image_view);

        // Runs last, because it needs ticketsContainer and the zone text views found above.
        initTickets();
    }

    private void initTickets() {
        // The list comes from the trip's own tickets, not from the ticketing manager's loaded
        // result.
        tickets = selectedTrip.getTickets();

        // verify for all tickets if they have an id that cannot be converted into a number fallback
        // id to -1
        for (Ticket ticket : tickets) {
        	try
        	{
        		// A uid is kept only if it is non-empty and made only of digits; otherwise it
        		// becomes "-1". A null uid throws here and the catch also sets "-1".
        		if(!ticket.getUid().isEmpty())
            	{
            		char[] stringArray = ticket.getUid().toCharArray();
            		for (char c : stringArray) {
            		    if (!Character.isDigit(c)) {
            		    	ticket.setUid("-1");
            		    	break;
            		    }
            		}
            	}
            	else
            	{
            		ticket.setUid("-1");
            	}
                // A parse check for uids that are all digits but too large for an int, for example
                // "12345678901", which throws and is reset to "-1" by the catch. After this loop
                // every uid parses as an int.
                Integer.parseInt(ticket.getUid());
        	}
        	catch (Exception ex)
        	{
                // set id to -1
        		ticket.setUid("-1");
        	}
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Top margin of 10 dp, used for the info button only.
        lp.setMargins(0, this.dpToPx(10), 0, 0);

        // The info button's subtitle depends on whether the user has saved zones: with none it
        // asks about existing tickets, otherwise it offers the tariff for them.
        WhiteBackgroundButton connectionListInfoOfTicketsButton = new WhiteBackgroundButton(getActivity());
        connectionListInfoOfTicketsButton.setTitle(getResources().getString(R.string.connection_tickets_info_title));
        if (zonesList == null) {
            connectionListInfoOfTicketsButton.setSubtitle(getResources().getString(R.string.mobile_ticket_do_you_have_tickets));
        }
        else {
            connectionListInfoOfTicketsButton.setSubtitle(getResources().getString(R.string.mobile_ticket_show_tariff_for_tickets));
        }

        connectionListInfoOfTicketsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Three paths: with no saved zones, the current zone texts are passed on; when the
                // saved zones include "Netz", the zone count is passed as "0"; otherwise the fares
                // are filtered on the server first and onResponseReceived opens the fragment.
                if (zonesList == null) {
                    ConnectionTicketsFragment connectionTicketsFragment = new ConnectionTicketsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Trip", selectedTrip);
                    bundle.putString("PassedZones", numberOfZonesToPass.getText().toString());
                    bundle.putString("ZoneCountText", countOfZonesToPay.getText().toString());
                    connectionTicketsFragment.setArguments(bundle);
                    mainActivity.addFragment(connectionTicketsFragment);
                } else if (zonesList.contains("Netz")) {
                    ConnectionTicketsFragment connectionTicketsFragment = new ConnectionTicketsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Trip", selectedTrip);
                    bundle.putString("PassedZones", numberOfZonesToPass.getText().toString());
                    bundle.putString("ZoneCountText", "0");
                    connectionTicketsFragment.setArguments(bundle);
                    mainActivity.addFragment(connectionTicketsFragment);
                } else {
                    mainActivity.showProgressDialog();

                    // This fragment is the listener, so the result comes back through
                    // onResponseReceived.
                    new TripRequestWithFilteredFares(selectedTrip, zonesList, LegacyTicketListFragment.this).start();
                }
            }
        });
        // A copy of lp is passed, so clearing the margins on lp below does not remove the button's
        // 10 dp top margin.
        ticketsContainer.addView(connectionListInfoOfTicketsButton, new LinearLayout.LayoutParams(lp));

        lp.setMargins(0, 0, 0, 0);
        View ticketListItemView = null;

        for (Ticket ticket : tickets) {
            // Each ticket gets its own inflated row, added to the container in the order of the
            // trip's ticket list.
            ticketListItemView = inflater.inflate(R.layout.ticket_list_fragment_item_mobil, null);

            View ticketButtonLayout = ticketListItemView.findViewById(R.id.ticket_list_item_button_layout);
            TextView ticketTitleTextView = (TextView) ticketListItemView.findViewById(R.id.ticket_list_item_title);
            ticketListItemView.findViewById(R.id.ticket_list_item_icon);
            TextView ticketPriceTextView = (TextView) ticketListItemView.findViewById(R.id.ticket_list_item_price);
            TextView ticketAdditionalInfoTextView = (TextView) ticketListItemView.findViewById(R.id.ticket_list_item_additional_info);

            {
                ticketTitleTextView.setText(ticket.getName());

                ticketPriceTextView.setText(ticket.getFormattedPrice());

                // The row's button carries its Ticket as a tag; the click handler reads it back
                // from the view it is given.
                ticketButtonLayout.setTag(ticket);
                ticketButtonLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The warning applies only when both hold: the fare is above
                        // paperTicketFare and the key is exactly "EinzelTicket Mobil". Confirming
                        // buys; cancelling just closes the dialog.
                        if (((Ticket) v.getTag()).getFare() > paperTicketFare && "EinzelTicket Mobil".equals(ticket.getKey())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.mobile_ticket_price_warning))
                                    .setPositiveButton(R.string.mobile_ticket_buy, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ticketClicked((Ticket) v.getTag());
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog dialog = builder.create();

                            dialog.show();
                        } else {
                            ticketClicked((Ticket) v.getTag());
                        }
                    }
                });
                ticketsContainer.addView(ticketListItemView);
            }
        }

        LinearLayout userFeedbackLayout = new LinearLayout(getActivity());

        userFeedbackLayout.setOrientation(LinearLayout.VERTICAL);

        userFeedbackLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Sets the host as the static current ticketing activity before enabling the up arrow; the
        // host must be an AppCompatActivity with a support action bar.
        TicketingBaseActivity.currentTicketingActivity = getActivity();
        ((AppCompatActivity) TicketingBaseActivity.currentTicketingActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TicketingManager ticketingManager = (TicketingManager) this.ticketingManager;
        // A shared result already present means tickets were loaded before, so firstInit becomes
        // false and injection is skipped. Otherwise the manager is injected with the activity, and
        // a MobileTicketingException is only logged.
        if (ticketingManager.getAvailableTicketsSharedResult() != null) {
            firstInit = false;
        } else {
            try {
                this.ticketingManager.inject(getActivity());
            } catch (MobileTicketingException e) {
                MDVLogger.e("TicketingBaseActivity", e.getLocalizedMessage(), e);
            }
        }
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Bundle bundle = getArguments();
        // The "Trip" argument is required; a missing arguments bundle makes this throw.
        selectedTrip = (Trip) bundle.getSerializable("Trip");

        /* Start loading the available tickets for this trip */
        this.ticketingManager.loadAvailableTickets(this.selectedTrip, getActivity());

        // Example: the preference "1,2,Netz" gives the list [1, 2, Netz]. onCreateView reads it
        // again and sets null when empty, so the list matches the preference each time the view is
        // built.
        String myTicketZones = ProfileManager.getInstance().getAppPreference("MY_TICKETS_ZONES", "");

        if (!"".equals(myTicketZones)) {
            zonesList = new ArrayList<>(Arrays.asList(myTicketZones.split(",")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_legacy_ticket_list, container, false);

        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.ticket_list_title));

        String myTicketZones = ProfileManager.getInstance().getAppPreference("MY_TICKETS_ZONES", "");

        if (!"".equals(myTicketZones)) {
            zonesList = new ArrayList<>(Arrays.asList(myTicketZones.split(",")));
        } else {
            zonesList = null;
        }
        initLayout();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume switches the state manager to the trip-tickets state named by the string
        // resource.
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_trip_tickets));

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The identity check keeps a newer instance's views, already in the static fields, from
        // being cleared by this older one.
        if (rootView != null && progressLayout == rootView.findViewById(R.id.ticket_list_progress_layout)) {
            progressLayout = null;
            scrollLayout = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation behaves like back; the item is still passed to super afterwards.
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void ticketClicked(Ticket ticket) {
        // The trip is stored globally under "SelectedTrip" before buying.
        GlobalDataManager.getInstance().saveGlobalValue("SelectedTrip", selectedTrip);

        /* The user clicked a ticket. Set the ticketing backend to be used */
        ticket.setSelectedTicketingBackend(this.ticketingManager.getTicketingBackends().get(0).mobileTicketing.getName());

        TicketingManager ticketingManager = (TicketingManager) this.ticketingManager;
        // The clicked ticket is swapped for the manager's own ticket with the same uid (compared
        // ignoring case), if one exists, so the cart gets the manager's object. If the manager has
        // no ticket list for the trip, nothing is bought.
        List<Ticket> tickets = ticketingManager.getAvailableTicketsSharedResult().getTicketsOfTrip(selectedTrip);

        if (tickets != null) {

            for (Ticket t : tickets) {
                if (t.getUid() != null && t.getUid().equalsIgnoreCase(ticket.getUid())) {
                    ticket = t;
                    break;
                }
            }

            // The cart is cleared first so that only this one ticket is purchased.
            this.ticketingManager.clearShoppingCart();
            this.ticketingManager.addToCart(ticket);
            this.ticketingManager.purchaseTickets();
        }
    }

    /**
     * Shows the tariff zones of the trip and the zones to pay for the given ticket
     */
    protected void updatePayableTicketZone(Ticket ticket, String zoneCountText, boolean isNetTrip) {
        // For a network-wide trip, the count and zone-number rows are hidden and only the zones
        // row is shown, with zoneCountText as its text.
        if (isNetTrip) {
            rootView.findViewById(R.id.ticket_list_zone_count_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.ticket_list_zone_numbers_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.ticket_list_zones_title).setVisibility(View.VISIBLE);
            countOfZonesToPay.setVisibility(View.GONE);
            numberOfZonesToPass.setVisibility(View.GONE);

            rootView.findViewById(R.id.ticket_list_zones_text).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.ticket_list_zones_text)).setText(zoneCountText);

        } else {
            // construct the zones of the trip for display
            HashSet<String> zones = new HashSet<>();
            StringBuffer s = new StringBuffer();
            for (String zone : selectedTrip.getTariffZones()) {
                zones.add(zone);
                // Example: zones 10 and 20 build "10, 20, ". Deleting the last comma leaves "10,
                // 20 " with a trailing space. An empty zone list leaves an empty string.
                s.append(zone).append(", ");
            }
            if (s.length() > 0) {
                s.deleteCharAt(s.lastIndexOf(","));
            }

            numberOfZonesToPass.setText(s.toString());

            //Show Kurzestrecken zone for ticket zone 29 and "Kurzstrecke"
            if(Integer.parseInt(ticket.getUid()) == 29 || "Kurzstrecke".equals(ticket.getKey())){
                countOfZonesToPay.setText(getResources().getString(R.string.short_distance));
            }
            else {
                countOfZonesToPay.setText(zoneCountText);
            }
        }
    }

    public void sortAndOrderOtherTickets() {
       return;
    }


}
