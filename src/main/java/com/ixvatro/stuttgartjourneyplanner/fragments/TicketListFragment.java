/*
 * Builds a screen that lists the tickets for the trip passed in the fragment arguments, groups
 * them under headers in a RecyclerView, and starts a purchase when one is tapped. onCreate reads
 * the trip and trip date and asks the ticketing manager to load available tickets. onCreateView
 * fills the layout, where buildAdapterItemsFromTickets sorts the trip's tickets and ticket
 * combinations into ordered sections by UID prefix and name. onResume picks the card banner from
 * the repository's saved cards and the trip's tariff zones. ticketClicked matches the tapped
 * ticket against the manager's shared result, narrows zones for combination tickets, and replaces
 * the cart with it before purchase.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.trip.TripRequestWithFilteredFares;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLibTicketExtension;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.PolygoOnboardingActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.activities.ZeitTicketsActivity;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCard;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.PolygoCardWrapper;
import com.ixvatro.stuttgartjourneyplanner.polygo.data.response.TicketDetailsResponse;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsRepository;
import com.ixvatro.stuttgartjourneyplanner.polygo.repo.PolygoCardsService;
import com.ixvatro.stuttgartjourneyplanner.polygo.views.PolygocardBannerCallback;
import com.ixvatro.stuttgartjourneyplanner.polygo.views.PolygocardBannerView;
import com.ixvatro.stuttgartjourneyplanner.tickets.adapter.buytickets.BuyTicketsAdapter;
import com.ixvatro.stuttgartjourneyplanner.tickets.adapter.buytickets.BuyTicketsItem;
import com.ixvatro.stuttgartjourneyplanner.utils.PromoBannerManager;
import com.ixvatro.stuttgartjourneyplanner.utils.SJPStateManager;
import com.ixvatro.stuttgartjourneyplanner.views.PromoBannerView;

import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own HTTP listener, banner callback and adapter listener, so list clicks, banner
 * events and filtered-fare trip responses all arrive at this instance.
 */
public class TicketListFragment extends SJPFragment implements IHttpListener, PolygocardBannerCallback, BuyTicketsAdapter.BuyTicketsAdapterListener
{
    /**
     * onCreate and ticketClicked cast this to TicketingManager to read the shared result, so any
     * other implementation would throw ClassCastException there.
     */
    protected final ITicketingManager ticketingManager = TicketingManager.getInstance();
    private View rootView;
    /**
     * Static, so it outlives each instance; onDestroyView nulls it only while it still points at
     * this fragment's view, so a newer fragment's layout is kept.
     */
    public static View progressLayout;
    /**
     * Read from the "Trip" argument in onCreate; list building, the banner and purchasing all
     * dereference it.
     */
    public Trip selectedTrip;
    private PolygocardBannerView polygocardBannerView;
    /**
     * Becomes false in onCreate when the ticketing manager already holds a shared result, and
     * initLayout then hides the progress layout at once.
     */
    private boolean firstInit = true;
    /**
     * Set only by onBannerDismiss and held per instance, so later onResume calls keep the banner
     * hidden.
     */
    private boolean wasBannerDismissed = false;
    private RecyclerView ticketsRecyclerView;
    private BuyTicketsAdapter buyTicketsAdapter;
    private LinearLayout bannerNoteWrapper;
    /**
     * Read from the "TripDate" argument and passed to the repository so card validity is judged at
     * trip time rather than now.
     */
    private Date tripDate;
/**
 * Kept for the banner, the PolyGo button and card activation; initTicketList and ticketClicked
 * fetch the repository again through getInstance with getContext().
 */
private PolygoCardsRepository polygoCardsRepository;
    
    public TicketListFragment()
    {
        polygoCardsRepository = PolygoCardsRepository.getInstance(context);
    }
    
    private void initLayout()
    {
        // Looked up again on each view creation, so the static field always tracks the latest
        // inflated layout.
        progressLayout = rootView.findViewById(R.id.ticket_list_progress_layout);
        // A shared result already exists when firstInit is false, so no progress overlay is
        // needed.
        if(!firstInit)
        {
            progressLayout.setVisibility(View.GONE);
        }
        
        ((TextView)rootView.findViewById(R.id.ticket_list_origin_text)).setText(((Odv)GlobalDataManager.getInstance().getGlobalValue("Origin")).getFullNameWithoutPlatform());
        ((TextView)rootView.findViewById(R.id.ticket_list_destination_text)).setText(((Odv)GlobalDataManager.getInstance().getGlobalValue("Destination")).getFullNameWithoutPlatform());
        
        bannerNoteWrapper = rootView.findViewById(R.id.ticket_list_banner_note_wrapper);
        // The promo view is added into the freshly inflated wrapper, so each onCreateView gets
        // exactly one when the manager is enabled.
        if(PromoBannerManager.getInstance().isEnabled())
        {
            bannerNoteWrapper.addView(new PromoBannerView(context, PromoBannerManager.BannerNoteType_TICKETOVERVIEW));
        }
        
        ticketsRecyclerView = rootView.findViewById(R.id.ticket_list_recycler_view);
        // Needs ticketsRecyclerView assigned above and selectedTrip set in onCreate.
        initTicketList();
        
        polygocardBannerView = rootView.findViewById(R.id.polygocard_banner_view);
        // Registers this fragment so dismiss and check changes from the banner reach
        // onBannerDismiss and onCheckChanged.
        polygocardBannerView.setBannerCallback(this);
    }
    
    private void initTicketList()
    {
        buyTicketsAdapter = new BuyTicketsAdapter(this, this.getContext());
        
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        ticketsRecyclerView.setLayoutManager(layoutManager);
        ticketsRecyclerView.setAdapter(buyTicketsAdapter);
        
        // Besides the items, the adapter gets the trip's zones and the zones covered by cards
        // valid at tripDate, so it can compare the two.
        buyTicketsAdapter.setItems(
                buildAdapterItemsFromTickets(),
                selectedTrip.getTariffZones(),
                PolygoCardsRepository.getInstance(this.getContext()).getValidZonesFromPolygoCards(tripDate),
                polygoCardsRepository
        );
    }
    
    /**
     * Returns a flat list: a PolyGo button first, then headed sections in fixed order (a lone time
     * ticket with UID 120199, surcharge, full price, day, dtTickets, the remaining time tickets,
     * city) and a more-tickets button last. A section with no entries gets no header, except full
     * price, whose header appears whenever vvsTickets is non-empty even if no entry matches its
     * prefixes.
     */
    private ArrayList<BuyTicketsItem> buildAdapterItemsFromTickets()
    {
        ArrayList<BuyTicketsItem> items = new ArrayList<>();
        
        ArrayList<BuyTicketsItem.PolygoTicket> polygoTickets = new ArrayList<>();
        ArrayList<BuyTicketsItem.VVSTicket> vvsTickets = new ArrayList<>();
        ArrayList<BuyTicketsItem.VVSTicket> dayTickets = new ArrayList<>();
        ArrayList<BuyTicketsItem.VVSTicket> timeTickets = new ArrayList<>();
        ArrayList<BuyTicketsItem> dtTickets = new ArrayList<>();
        
        // The list is empty here, so index 0 makes the button the first row.
        items.add(0, BuyTicketsItem.newPolyGoTicketsButton());
        
        for(Ticket ticket : selectedTrip.getTickets())
        {
            // Unlike the later branches, plain tickets and combinations are wrapped without
            // calling copy().
            vvsTickets.add(BuyTicketsItem.newVVSTicketItem(ticket));
        }
        
        for(Ticket ticket : selectedTrip.getTicketCombinations())
        {
            polygoTickets.add(BuyTicketsItem.newPolygoTicketItem(ticket));
        }
        
        /** Deutschland-ticket **/
        if(dtTickets.isEmpty())
        {
            for(Ticket ticket : selectedTrip.getTickets())
            {
                // Matching tickets stay in vvsTickets as well; they appear twice only if their UID
                // also matches a later section's prefix.
                if(ticket.hasAttribute("displayGroup") && ticket.getAttribute("displayGroup").equals("Deutschlandticket"))
                {
                    dtTickets.add(BuyTicketsItem.newDTTicketItem(ticket.copy()));
                }
            }
        }
        
        /** Trip covered without ticket combinations: offer copies of matching tickets at zero fare **/
        if(polygoTickets.isEmpty() && selectedTrip.isTripCovered())
        {
            // Fallback when the trip has no combinations but is covered: copies of tickets with
            // the listed UID prefixes are offered as PolygoTicket items.
            for(Ticket ticket : selectedTrip.getTickets())
            {
                if(ticket.getUid().startsWith("02025") || ticket.getUid().startsWith("02015") || ticket.getUid().startsWith("0502") ||
                        ticket.getUid().startsWith("0501") || ticket.getUid().startsWith("0522") || ticket.getUid().startsWith("0101"))
                {
                    // Copying keeps the trip's own ticket unchanged when the fare is overwritten
                    // below.
                    BuyTicketsItem.PolygoTicket zeitTicket = BuyTicketsItem.newPolygoTicketItem(ticket.copy());
                    // A zero fare makes ticketClicked show the ride-included dialog instead of
                    // buying.
                    zeitTicket.ticket.setFare(0f);
                    polygoTickets.add(zeitTicket);
                }
            }
            
        }
        
        /** Remove Automat tickets, carrying their fare over as gross fare of the next ticket **/
        for(int i = 0; i < polygoTickets.size(); i++)
        {
            // Each pass either keeps the ticket or removes it and steps i back, so the element
            // shifted into slot i is still checked.
            Ticket ticket = polygoTickets.get(i).ticket;
            if(ticket.getName().contains("Automat"))
            {
                // The fare moves to the next ticket as gross fare: an Automat ticket at index 2
                // with fare 3.10 sets index 3's gross fare to 3.10 and is then removed; an Automat
                // ticket in last position is simply dropped.
                if(i + 1 < polygoTickets.size())
                {
                    polygoTickets.get(i + 1).ticket.setGrossFare(ticket.getFare());
                }
                polygoTickets.remove(i);
                // Compensates for remove shifting later elements left by one.
                i--;
            }
            else if(ticket.getName().equals("Einzelfahrschein") || ticket.getName().contains("4"))
            {
                /** Removing Einzelfahrschein and names containing "4" **/
                polygoTickets.remove(i);
                // Same index correction as in the Automat branch.
                i--;
            }
        }
        
        /** Remove Automat and Einzelfahrschein VVS tickets, carrying their fare over as gross fare **/
        for(int i = 0; i < vvsTickets.size(); i++)
        {
            // Tickets are filtered in place with the same remove and step-back pattern as the loop
            // above.
            Ticket ticket = vvsTickets.get(i).ticket;
            
            if(ticket.getName().contains("Automat"))
            {
                if(i + 1 < vvsTickets.size())
                {
                    vvsTickets.get(i + 1).ticket.setGrossFare(ticket.getFare());
                }
                vvsTickets.remove(i);
                i--;
            }
            // An adult single ticket is removed only if an adult "EinzelTicket Mobil" exists, and
            // its fare then becomes that mobile ticket's gross fare; otherwise it stays in the
            // list.
            if(ticket.getName().equals("Einzelfahrschein") && ticket.getPerson().equals("ADULT"))
            {
                for(BuyTicketsItem.VVSTicket vvsTicket : vvsTickets)
                {
                    if(vvsTicket.ticket.getName().equals("EinzelTicket Mobil") && vvsTicket.ticket.getPerson().equals("ADULT"))
                    {
                        vvsTicket.ticket.setGrossFare(ticket.getFare());
                        // Removing from vvsTickets inside the for-each is followed at once by
                        // break, so the iterator is never advanced after the change and no
                        // ConcurrentModificationException is raised.
                        vvsTickets.remove(i);
                        i--;
                        break;
                    }
                }
            }
            
            // Same pairing as for adults, matched only against the child mobile ticket.
            if(ticket.getName().equals("Einzelfahrschein") && ticket.getPerson().equals("CHILD"))
            {
                for(BuyTicketsItem.VVSTicket vvsTicket : vvsTickets)
                {
                    if(vvsTicket.ticket.getName().equals("EinzelTicket Mobil") && vvsTicket.ticket.getPerson().equals("CHILD"))
                    {
                        vvsTicket.ticket.setGrossFare(ticket.getFare());
                        vvsTickets.remove(i);
                        i--;
                        break;
                    }
                }
            }
           
        }
        
        /** Split time and day tickets off the VVS tickets **/
        for(int i = 0; i < vvsTickets.size(); i++)
        {
            Ticket ticket = vvsTickets.get(i).ticket;
            
            // Time tickets are rebuilt as new items from the same Ticket and taken out of
            // vvsTickets, so they cannot also land in the full-price section.
            if(ticket.getUid().startsWith("1102") || ticket.getUid().startsWith("1201") || ticket.getUid().startsWith("4101"))
            {
                timeTickets.add(BuyTicketsItem.newVVSTicketItem(ticket));
                vvsTickets.remove(i);
                i--;
            }
        }
        
        for(int i = 0; i < vvsTickets.size(); i++)
        {
            Ticket ticket = vvsTickets.get(i).ticket;
            
            // Runs on what is left after the time split; matches move to dayTickets.
            if(ticket.getUid().startsWith("0502") || ticket.getUid().startsWith("0501") || ticket.getUid().startsWith("0522") || ticket.getUid().startsWith("0508") ||
                    ticket.getUid().startsWith("0506"))
            {
                dayTickets.add(BuyTicketsItem.newVVSTicketItem(ticket));
                vvsTickets.remove(i);
                i--;
            }
        }
        
        // surchargeTickets is filled from polygoTickets below.
        ArrayList<BuyTicketsItem.PolygoTicket> surchargeTickets = new ArrayList<>();
        ArrayList<BuyTicketsItem.VVSTicket> cityTickets = new ArrayList<>();
        
        /** Group: time tickets first when only ticket 120199 is present **/
        if(!timeTickets.isEmpty() && timeTickets.size() == 1 && timeTickets.get(0).ticket.getUid().equals("120199"))
        {
            // A single time ticket with UID 120199 goes near the top; the later time-ticket check
            // excludes exactly this case, so it is never listed twice.
            items.add(BuyTicketsItem.newHeaderItem(getString(R.string.zeit_tickets)));
            items.addAll(timeTickets);
        }
    
        /** Group: Polygo surcharge tickets **/
        if(!polygoTickets.isEmpty())
        {
            for(BuyTicketsItem.PolygoTicket ticket : polygoTickets)
            {
                // PolygoTicket items whose UID matches none of these prefixes are not added to the
                // list at all.
                if(ticket.ticket.getUid().startsWith("0201") || ticket.ticket.getUid().startsWith("0202") || ticket.ticket.getUid().startsWith("0502") ||
                        ticket.ticket.getUid().startsWith("0501") || ticket.ticket.getUid().startsWith("0508") || ticket.ticket.getUid().startsWith("0506") ||
                        ticket.ticket.getUid().startsWith("0522") || ticket.ticket.getUid().startsWith("0101"))
                {
                    surchargeTickets.add(ticket);
                }
            }
            // The surcharge header is shown only when at least one prefix matched.
            if(!surchargeTickets.isEmpty())
            {
                items.add(BuyTicketsItem.newHeaderItem(getString(R.string.ticket_list_surcharge)));
                items.addAll(surchargeTickets);
            }
            
        }
    
        /** Group: full price tickets **/
        if(!vvsTickets.isEmpty())
        {
            ArrayList<BuyTicketsItem.VVSTicket> fullPriceTickets = new ArrayList<>();
            for(BuyTicketsItem.VVSTicket ticket : vvsTickets)
            {
                // Only remaining vvsTickets with these prefixes are shown; others are left out of
                // the list.
                if(ticket.ticket.getUid().startsWith("0201") || ticket.ticket.getUid().startsWith("0202") || ticket.ticket.getUid().startsWith("0502") ||
                        ticket.ticket.getUid().startsWith("0501") || ticket.ticket.getUid().startsWith("0522") || ticket.ticket.getUid().startsWith("0101") ||
                        ticket.ticket.getUid().startsWith("026111"))
                {
                    fullPriceTickets.add(ticket);
                }
            }
            // Added whenever vvsTickets is non-empty, even if fullPriceTickets ended up empty.
            items.add(BuyTicketsItem.newHeaderItem(getString(R.string.ticket_list_full_price)));
            items.addAll(fullPriceTickets);
        }
    
        if(!dayTickets.isEmpty())
        {
            items.add(BuyTicketsItem.newHeaderItem(getString(R.string.tages_tickets)));
            items.addAll(dayTickets);
        }
        
        if(!dtTickets.isEmpty())
        {
            items.add(BuyTicketsItem.newHeaderItem(getString(R.string.dt_tickets)));
            items.addAll(dtTickets);
        }
        // Complement of the earlier time-ticket check: here a single time ticket with UID 120199
        // is skipped, and every other non-empty time list gets its section.
        if(!timeTickets.isEmpty() && !(timeTickets.size() == 1 && timeTickets.get(0).ticket.getUid().equals("120199")))
        {
            items.add(BuyTicketsItem.newHeaderItem(getString(R.string.zeit_tickets)));
            items.addAll(timeTickets);
        }
        
        if(!cityTickets.isEmpty())
        {
            items.add(BuyTicketsItem.newHeaderItem(getString(R.string.city_tickets)));
            items.addAll(cityTickets);
        }
    
        // Always the final row, whatever sections were added above.
        items.add(BuyTicketsItem.newMoreTicketsButtonItem());
        return items;
    }
    
    @Override
    public void onTicketClicked(Ticket ticket)
    {
        // Fare checks and purchasing all happen in ticketClicked.
        ticketClicked(ticket);
    }
    
    @Override
    public void onPolyGoButtonClicked()
    {
        // The flag is stored before branching, so it is set even when onboarding opens.
        GlobalDataManager.getInstance().saveGlobalValue("PolyGo_openSingleTicket", true);
        // Zero valid or future tickets opens onboarding, exactly one opens ZeitTicketsActivity
        // with openSingleTicket set, and two or more open it without the extra.
        if(polygoCardsRepository.getValidAndFutureTickets().size() == 0)
        {
            startActivity(PolygoOnboardingActivity.getStartIntent(getContext()));
        }
        else if(polygoCardsRepository.getValidAndFutureTickets().size() == 1)
        {
            Intent intent = ZeitTicketsActivity.getStartIntent(getContext());
            intent.putExtra("openSingleTicket", true);
            startActivity(intent);
        }
        else {startActivity(ZeitTicketsActivity.getStartIntent(getContext()));}
    }
    
    public void sortAndOrderOtherTickets()
    {
    
    }
    
    @Override
    public Single<TicketDetailsResponse> getTicketInfo(Ticket ticket)
    {
        // Details are requested for today's date, not tripDate.
        Date date = Calendar.getInstance().getTime();
        // Locale.US keeps the yyyyMMdd digits ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return PolygoCardsService.getInstance().getTicketDetails("rapidJSON", "vvs", dateFormat.format(date), ticket.getUid(), "de");
    }
    
    private void setBannerVisibility()
    {
        // Hidden first, so each call starts from a clean state and the banner shows only when a
        // branch below turns it on.
        polygocardBannerView.setVisibility(View.GONE);
    
        if (polygoCardsRepository.isAnyCardActive())
        {
            // Whether this list is empty decides the banner type below: non-empty gives
            // NEED_ADDITIONAL_TICKET listing those zones, empty gives RIDE_INCLUDED with all trip
            // zones.
            List<String> tripExtraZones = polygoCardsRepository.getTripExtraZones(selectedTrip.getTariffZones());
    
            // No banner after a dismiss, or when no saved card is valid and active at tripDate.
            if(!wasBannerDismissed && polygoCardsRepository.isAnySavedCardValidAndActive(tripDate))
            { 
                if(!tripExtraZones.isEmpty())
                {
                    if (!wasBannerDismissed)
                    {
                        polygocardBannerView.setTripExtraZones(tripExtraZones);
                        polygocardBannerView.setBannerType(PolygocardBannerView.PolygocardBannerType.NEED_ADDITIONAL_TICKET);
                        polygocardBannerView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    polygocardBannerView.setCoveredZones(selectedTrip.getTariffZones());
                    polygocardBannerView.setBannerType(PolygocardBannerView.PolygocardBannerType.RIDE_INCLUDED);
                    polygocardBannerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        // Assumes the host is StuttgartJourneyPlannerMainActivity; any other host makes the cast
        // below throw ClassCastException.
        super.onAttach(activity);
        ((StuttgartJourneyPlannerMainActivity)activity).onSectionAttached(0);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Turns on the options menu so the up arrow reaches onOptionsItemSelected.
        this.setHasOptionsMenu(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A non-null shared result means tickets were loaded before; otherwise the activity is
        // injected into the manager first.
        if(((TicketingManager)ticketingManager).getAvailableTicketsSharedResult() != null)
        {
            firstInit = false;
        }
        else
        {
            try
            {
                // A failure here is only logged, and loadAvailableTickets below still runs.
                ticketingManager.inject(getActivity());
            }
            catch (MobileTicketingException mte)
            {
                MDVLogger.e("TicketingBaseActivity", mte.getLocalizedMessage(), mte);
            }
        }
        
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getArguments must hold a "Trip"; with no arguments bundle this line throws a
        // NullPointerException.
        selectedTrip = (Trip) getArguments().getSerializable("Trip");
        // Called on both paths, whether or not a shared result already existed.
        ticketingManager.loadAvailableTickets(selectedTrip, getActivity());
        tripDate = (Date) getArguments().getSerializable("TripDate");
        
        ProfileManager.getInstance().getAppPreference("MY_TICKETS_ZONES", "");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_ticket_list, container, false);
        
        ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.ticket_list_title));
        
        // Must run after rootView is assigned, since initLayout looks up every view from it.
        initLayout();
        
        return rootView;
    }
    
    @Override
    public void onContentUpdate(HttpRequest request)
    {
        // Content updates are only logged.
        Log.e("KA", "Trip added");
    
    }
    
    @Override
    public void onResponseReceived(HttpRequest request)
    {
        // Only filtered-fare trip responses are handled; they push a ConnectionTicketsFragment
        // carrying the trip and the returned tickets.
        if (request instanceof TripRequestWithFilteredFares)
        {
            ArrayList<Ticket> ticket = ((TripRequestWithFilteredFares) request).getTickets();
            
            ConnectionTicketsFragment fragment = new ConnectionTicketsFragment();
            Bundle arguments = new Bundle();
            
            arguments.putSerializable("Trip", selectedTrip);
            arguments.putSerializable("Tickets", ticket);
            
            fragment.setArguments(arguments);
            
            mainActivity.addFragment(fragment);
            
            
        }
    }
    
    @Override
    public void onAborted(HttpRequest request)
    {
    
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    
        // Repeated on every resume, so the state and the banner reflect card changes made on other
        // screens.
        SJPStateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_trip_tickets));
        setBannerVisibility();
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Identity check, so a progress layout registered by a newer instance is left in place.
        if(rootView != null && progressLayout == rootView.findViewById(R.id.ticket_list_progress_layout))
        {
            progressLayout = null;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // There is no break, but this is the only case, so control still reaches the super
            // call after going back.
            case android.R.id.home:
                getActivity().onBackPressed();
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    private void ticketClicked(Ticket ticket)
    {
        // Tickets with a fare of zero or less, such as the zero-fare copies built for covered
        // trips, show the ride-included dialog instead of being bought.
        if(ticket.getFare() > 0)
        {
        List<TicketingManager.TicketingBackend> ticketingBackends = ticketingManager.getTicketingBackends();
        // Always takes the first backend; an empty backend list throws IndexOutOfBoundsException
        // here.
        TicketingManager.TicketingBackend ticketingBackend = ticketingBackends.get(0);
        ticket.setSelectedTicketingBackend(ticketingBackend.mobileTicketing.getName());
        
        boolean ticketFound = false;
        
        // Prefers the manager's own instance with the same UID (case-insensitive), because tapped
        // items can be copies; backend properties are filled on the tapped ticket only when no
        // match is found.
        List<Ticket> ticketList = ((TicketingManager)ticketingManager).getAvailableTicketsSharedResult().getTicketsOfTrip(selectedTrip);
        if (ticketList != null)
        {
            for (Ticket t : ticketList)
            {
                if (t.getUid() != null && t.getUid().equalsIgnoreCase(ticket.getUid()))
                {
                    ticket = t;
                    ticketFound = true;
                    break;
                }
            }
        }
        if (!ticketFound)
        {
            ticketingBackend.mobileTicketing.updateTicketProperties(ticket, selectedTrip);
        }

        if(ticket.getIsTicketCombination())
        {
            try
            {
                // Keeps the trip zones not covered by cards valid at tripDate: trip zones
                // "1","2","3" with cards covering "1" give "2","3", which are written into both
                // product data objects.
                java.util.List<String> ticketZones = PolygoCardsRepository.getInstance(getContext()).getValidZonesFromPolygoCards(tripDate);
                java.util.List<String> zones = selectedTrip.getTariffZones();
                java.util.List<String> validZones = new ArrayList<>();
                
                for (String zone : zones)
                {
                    if (!ticketZones.contains(zone))
                    {
                        validZones.add(zone);
                    }
                }
                
                ((RendaViaLibTicketExtension)ticket.getTicketExtension()).getSimpleProductData().setTMSTariffZoneIdentifiers(validZones);
                ((RendaViaLibTicketExtension)ticket.getTicketExtension()).getProductData().setTMSTariffZoneIdentifiers(validZones);
            }
            catch (Exception e)
            {
            
            }
        }
        
        // The cart is cleared first, so exactly this one ticket is purchased.
        ticketingManager.clearShoppingCart();
        ticketingManager.addToCart(ticket);
        ticketingManager.purchaseTickets();
        }
        else
        {
            // Two string resources are concatenated into one dialog message.
            showInformationDialog(getResources().getString(R.string.banner_card_ride_included_title)
                    + getResources().getString(R.string.banner_card_ride_included_content));
        }
    }
    
    @Override
    public void onBannerClick()
    {
    
    }
    
    @Override
    public void onBannerDismiss()
    {
        // Kept only in this instance and read by setBannerVisibility.
        wasBannerDismissed = true;
    }
    
    @Override
    public void onCheckChanged(boolean state)
    {
        if(state)
        {
            // The dummy wrapper is a sentinel until a card qualifies: among VALID cards the one
            // with the most days until expiration wins, so cards with 10 and 30 days give the
            // 30-day card.
            PolygoCardWrapper longestCardWrapper = PolygoCardWrapper.getDummy();
            for (int i = 0; i < polygoCardsRepository.getSavedPolygoCardsList().size(); i++)
            {
                PolygoCardWrapper cardWrapper = polygoCardsRepository.getSavedPolygoCardsList().get(i);
                if( cardWrapper.getPolygoCard().getValidity(null) == PolygoCard.PolygocardValidity.VALID &&
                        (longestCardWrapper.isDummy || cardWrapper.getPolygoCard().getDaysUntilExpiration() > longestCardWrapper.getPolygoCard().getDaysUntilExpiration()))
                {
                    longestCardWrapper = cardWrapper;
                }
            }
            // Nothing changes when no saved card is valid.
            if(!longestCardWrapper.isDummy)
            {
                longestCardWrapper.setActive(true);
    
                polygoCardsRepository.editPolygoCard(longestCardWrapper);
                // Sets the RefreshTrip flag before popping back, so the previous screen finds it
                // when it resumes.
                GlobalDataManager.getInstance().saveGlobalValue("RefreshTrip", true);
    
                mainActivity.goBackOnFragmentStack();
            }
        }
    }
}
