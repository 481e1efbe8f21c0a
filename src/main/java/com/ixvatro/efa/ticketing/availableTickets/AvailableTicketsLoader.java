/*
 * Loads the tickets a backend offers and hands them to an AvailableTicketsLoaderCallback. With a
 * trip, loadTickets returns copies of that trip's tickets and ticket combinations. Without one it
 * reads, in order of preference, a bundled asset XML, XML cached in SharedPreferences for each
 * traffic network for 24 hours, or XML fetched by an AvailableTicketsRequest. Asset and cached XML
 * are parsed by one shared AvailableTicketsResponseHandler into ticketList, and groupTicketsByName
 * then nests repeated names and adds zone or user options. setCallback must be called before
 * loadTickets, whose first step calls the callback, and setTrafficNetworkId picks the asset file
 * and the cache keys.
 */
package com.ixvatro.efa.ticketing.availableTickets;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.http.ticketing.AvailableTicketsRequest;
import com.ixvatro.efa.http.ticketing.AvailableTicketsResponseHandler;
import com.ixvatro.efa.ticketing.MobileTicketing;
import com.ixvatro.efa.ticketing.TicketOption;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

public class AvailableTicketsLoader {
    public static String GENERIC_TICKET_SECTION_KEY = "!@GENERIC@!";

    /**
     * Suffixes every cache key and picks the asset file name; a null id gives keys ending in
     * "_null" and the generic asset file available_tickets.xml.
     */
    private String trafficNetworkId;
    protected MobileTicketing backend = null;
    protected int ticketingBackendIconResId = -1;
    protected int providerIconResId = -1;
    protected AvailableTicketsLoaderCallback callback = null;
    protected static final String SHARED_PREFS_NAME = "com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader";
    /**
     * Both keys are stored with "_" plus the network id appended, so each network keeps its own
     * XML and timestamp; for id "abc" the XML lives under
     * "AvailableTicketsLoader.AvailableTicketsXML_abc".
     */
    protected static final String PREFS_KEY_AVAILABLE_TICKETS = "AvailableTicketsLoader.AvailableTicketsXML";
    protected static final String PREFS_KEY_LAST_REQUEST_EXECUTION = "AvailableTicketsLoader.LastRequestExecution";
    /**
     * Filled by handler during each parse and passed as it is to onTicketsLoaded; nothing in this
     * class clears it between loads.
     */
    List<Ticket> ticketList = new ArrayList<Ticket>();
    /**
     * Built over ticketList so that parsing fills that list; the same handler is attached to the
     * HTTP request and backs the places, areas, titles and users getters.
     */
    AvailableTicketsResponseHandler handler = new AvailableTicketsResponseHandler(ticketList);

    /**
     * Deletes both the cached XML and its timestamp for one network, each committed synchronously,
     * so the next load without a trip uses an asset file if one exists and otherwise requests the
     * data again.
     */
    public static void clearCache(Context context, String networkId)
    {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs.contains(PREFS_KEY_AVAILABLE_TICKETS+"_"+networkId))
            prefs.edit().remove(PREFS_KEY_AVAILABLE_TICKETS+"_"+networkId).commit();
        if(prefs.contains(PREFS_KEY_LAST_REQUEST_EXECUTION+"_"+networkId))
            prefs.edit().remove(PREFS_KEY_LAST_REQUEST_EXECUTION+"_"+networkId).commit();
    }

    /**
     * Groups runs of consecutive tickets with equal names, so equal names form one group only when
     * they are adjacent. Within a run, every ticket after the first gets view hierarchy level 1:
     * for names A, A, B the second A becomes level 1, while B starts a new group and keeps its
     * level. When a run ends, its tariff areas and owner types go to addGroupOptions. An empty
     * list returns at once.
     */
    public static void groupTicketsByName(List<Ticket> ticketList) {
        if (ticketList.size() < 1)  return;

        String lastTicketName = ticketList.get(0).getName();
        List<Ticket> ticketGroup = new ArrayList<Ticket>();
        Set<String> tariffAreas = new HashSet<String>();
        Set<String> ownerTypes = new HashSet<String>();

        Ticket firstTicket = ticketList.get(0);
        ticketGroup.add(firstTicket);
        tariffAreas.add(firstTicket.getTariffArea());
        ownerTypes.add(firstTicket.getOwnerType());

        for (int i = 0; i < ticketList.size(); i++)
        {
            Ticket currentTicket = ticketList.get(i);
            boolean ticketNameHasChanged = !lastTicketName.equals(currentTicket.getName());

            // A name change closes the previous run, whose options are added and whose collections
            // are cleared before the current ticket starts the next group.
            if (ticketNameHasChanged )
            {
                addGroupOptions(ticketGroup, tariffAreas, ownerTypes);
                ticketGroup.clear();
                tariffAreas.clear();
                ownerTypes.clear();
            }
            else  // ticketName has not changed
            {
                // The index guard leaves the very first list entry at its own level, because its
                // name always equals lastTicketName.
                if (i > 0)
                    currentTicket.setViewHierarchyLevel(1);
            }
            ticketGroup.add(currentTicket);
            tariffAreas.add(currentTicket.getTariffArea());
            ownerTypes.add(currentTicket.getOwnerType());
            lastTicketName = currentTicket.getName();

        }
        // the last group has no following name change, so its options are added here
        addGroupOptions(ticketGroup, tariffAreas, ownerTypes);
    }

    /**
     * Gives each ticket in a group a zone option when the group spans more than one tariff area,
     * and a user option when it spans more than one owner type, each built from that ticket's own
     * area or owner type. For example, areas {"1","2"} give every ticket a zone option, while a
     * single-area group gets none. A ticket that already has an option of that type keeps it
     * unchanged.
     */
    private static void addGroupOptions(List<Ticket> ticketGroup, Set<String> tariffAreas, Set<String> ownerTypes) {
        for (int j = 0; j < ticketGroup.size(); j++)
        {
            Ticket ticketFromGroup = ticketGroup.get(j);
            if (tariffAreas.size() > 1 && ticketFromGroup.findTicketOptionByType( "zone" ) == null)
            {
                // add a zone option to enable the user to select zones for this ticket group
                ticketFromGroup.addTicketOption( new TicketOption(ticketFromGroup, ticketFromGroup.getTariffArea()).initAsZone(-1) );
            }
            if (ownerTypes.size() > 1 && ticketFromGroup.findTicketOptionByType( "user" ) == null)
            {
                // add a user option to enable the user to select passenger types for this ticket group
                ticketFromGroup.addTicketOption( new TicketOption(ticketFromGroup, ticketFromGroup.getOwnerType()).initAsUser(-1) );
            }
        }
    }

    /**
     * With a trip, the trip's tickets followed by its ticket combinations are copied and delivered
     * at once, without grouping or caching. Without a trip, a matching asset file wins. Otherwise
     * cached XML younger than 24 hours is parsed; if it is older or missing, a request is started
     * and its listener parses from preferences when it finishes. Exceptions thrown during this
     * setup go to onTicketsLoadingFailed.
     */
    public void loadTickets(final Context context, final Trip trip){
        callback.onTicketLoadingStarted();


        if(trip != null) {
            List<Ticket> finalTickets = new ArrayList<>();
            List<Ticket> tickets = trip.getTickets();

            List<Ticket> combinations = trip.getTicketCombinations();
            for (Ticket t : tickets) {
                // Callers receive copy() results, not the trip's own Ticket instances.
                finalTickets.add(t.copy());
            }

            if (combinations != null && !combinations.isEmpty()) {
                for (Ticket t : combinations) {
                    finalTickets.add(t.copy());
                }
            }

            if (callback != null) {
                callback.onTicketsLoaded(finalTickets, trafficNetworkId, this);
            }
        }
        else {
            try {
                // Loading ends here only when an asset was found and delivered to a callback;
                // otherwise the cache or network path follows.
                if (loadFromAssets(context)) {
                    return;
                }

                final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                // A missing timestamp reads as 0, which is more than 24 hours in the past and
                // therefore forces a request.
                final long lastRequestExecution = prefs.getLong(PREFS_KEY_LAST_REQUEST_EXECUTION+"_"+trafficNetworkId, 0);
                if (localDataIsOutdated(lastRequestExecution) || !prefs.contains(PREFS_KEY_AVAILABLE_TICKETS + "_" + trafficNetworkId)) {
                    AvailableTicketsRequest request = new AvailableTicketsRequest(new HttpListenerHelper() {
                        @Override
                        public void onAborted(HttpRequest request) {
                            // try to get cached files from preferences
                            try {
                                // A failed request falls back to cached XML of any age; the
                                // request's own error is reported only when no XML is cached.
                                if (!processCachedXML(prefs, context)) {
                                    if (callback != null) {
                                        MDVHttpRequestError error = request.getError(request.getReturnCode());
                                        callback.onTicketsLoadingFailed(new AvailableTicketsLoadingException(error));
                                    }
                                }
                            } catch (SAXException e1) {
                                if (callback != null) {
                                    callback.onTicketsLoadingFailed(new AvailableTicketsLoadingException(context.getString(R.string.Error_Http0_Description)));
                                }
                            }
                        }

                        @Override
                        public void onResponseReceived(HttpRequest request) {
                            String xml = ((AvailableTicketsRequest) request).getRawResponse();
                            MDVLogger.d("Ticketing", "AvailableTicketsLoader#onResponseReceived: xml != null " + (xml != null));
                            // Only a non-empty body replaces the cache and refreshes the
                            // timestamp, so an empty response keeps the older XML and its age.
                            if (xml != null && xml.length() > 0) {
                                prefs.edit().putString(PREFS_KEY_AVAILABLE_TICKETS + "_" + trafficNetworkId, xml).commit();
                                prefs.edit().putLong(PREFS_KEY_LAST_REQUEST_EXECUTION + "_" + trafficNetworkId, System.currentTimeMillis()).commit();
                            }
                            try {
                                // Processing always reads from preferences, so after an empty
                                // response it parses the old cache. A failure is reported here
                                // only when no XML is cached at all, because processCachedXML
                                // reports a parse that yields no tickets itself.
                                if (!processCachedXML(prefs, context) && callback != null
                                        && prefs.getString(PREFS_KEY_AVAILABLE_TICKETS + "_" + trafficNetworkId, "").isEmpty()) {
                                    callback.onTicketsLoadingFailed(new AvailableTicketsLoadingException(context.getString(R.string.Error_Http0_Description)));
                                }
                            } catch (Exception e) {
                                if (callback != null) {
                                    callback.onTicketsLoadingFailed(e);
                                }
                            }
                        }
                    }, trafficNetworkId);
                    request.setHandler(handler);
                    request.start();
                    MDVLogger.d("Ticketing", "trying the web id=" + trafficNetworkId);
                } else {
                    MDVLogger.d("Ticketing", "AvailableTicketsLoader: loading from preferences");
                    // A false result needs no handling here: processCachedXML already reported the
                    // case where no tickets were parsed.
                    processCachedXML(prefs, context);
                }
            } catch (Exception ex) {
                if (callback != null) {
                    callback.onTicketsLoadingFailed(ex);
                }
            }
        }
    }

    /**
     * checks if cached data is older than 24 hours
     */

    private boolean localDataIsOutdated(long lastCacheTimeStamp)
    {
        // Math.abs also treats a timestamp more than 24 hours in the future as outdated;
        // 86,400,000 ms is 24 hours, and a stored 0 gives an interval equal to the whole current
        // epoch time.
        long interval = System.currentTimeMillis() - lastCacheTimeStamp;
        long msSince24h = 1000 * 60 * 60 * 24;
        return (Math.abs(interval) > msSince24h);
    }

    /**
     * Opens available_tickets_<id>.xml, or available_tickets.xml when there is no id, from the app
     * assets; a missing file returns false. Parse errors propagate to loadTickets. True is
     * returned only when a callback received the tickets, so without a callback the tickets are
     * parsed but loading goes on to the cache or network.
     */
    protected boolean loadFromAssets(Context context) throws Exception {
        String filename = null;
        if (trafficNetworkId != null)
            filename = "available_tickets_" + trafficNetworkId + ".xml";
        else
            filename = "available_tickets.xml";
        InputStream in = null;
        try {
            in = context.getResources().getAssets().open(filename);
        } catch (IOException e) {
            MDVLogger.w("Ticketing", "loadFromAssets: unable to process " + filename);
            return false;
        }


        MDVLogger.d("Ticketing", "AvailableTicketsLoader#loadFromAssets before parsing #tickets" + ticketList.size());
        try {
            Xml.parse(in, Xml.Encoding.UTF_8, handler);
        } finally {
            // The stream is closed even when parsing throws.
            in.close();
        }
        MDVLogger.d("Ticketing", "AvailableTicketsLoader#loadFromAssets after parsing #tickets" + ticketList.size());

        groupTicketsByName(ticketList);

        if (callback != null) {
            callback.onTicketsLoaded(ticketList, trafficNetworkId, this);
            return true;
        } else
            return false;
    }

    /**
     * Parses the current network's cached XML into ticketList. It returns false when no XML is
     * cached, or when parsing yields zero tickets; in that second case it also sends
     * Error_Http0_Description to the callback. A SAXException from malformed XML goes to the
     * caller.
     */
    protected boolean processCachedXML(SharedPreferences prefs, Context context) throws SAXException {
        String xmlString = prefs.getString(PREFS_KEY_AVAILABLE_TICKETS+"_"+trafficNetworkId, "");
        if (xmlString == "") {
            MDVLogger.w("Ticketing", "loadFromPrefs failed.");
            return false;
        }

        MDVLogger.d("Ticketing", "AvailableTicketsLoader#processCachedXML before #tickets: " + ticketList.size());
        Xml.parse(xmlString, handler);
        MDVLogger.d("Ticketing", "AvailableTicketsLoader#processCachedXML after #tickets: " + ticketList.size());
        if (ticketList.size() == 0) { // no tickets could be parsed from the xml; notify the user
            MDVLogger.e("Ticketing", "parsing of cached xml failed: most likely an invalid xml from the MobileTicketingService");
            AvailableTicketsLoadingException ex = new AvailableTicketsLoadingException(context.getResources().getString(R.string.Error_Http0_Description));
            callback.onTicketsLoadingFailed(ex);
            return false;
        }

        groupTicketsByName(ticketList);

        if (callback != null) {
            callback.onTicketsLoaded(ticketList, trafficNetworkId, this);
        }
        return true;
    }

    public void setBackend(MobileTicketing backend)
    {
        this.backend = backend;
    }

    public void setCallback(AvailableTicketsLoaderCallback callback)
    {
        this.callback = callback;
    }

    public void setTrafficNetworkId(String trafficNetworkId) {
        this.trafficNetworkId = trafficNetworkId;
    }

    /**
     * This getter and the three below return whatever the shared handler has collected from the
     * parses done so far.
     */
    public List<String> getPlaces() {
        return handler.getPlaces();
    }

    public Map<String, List<String>> getAreas() {
        return handler.getAreas();
    }

    public List<String> getTicketsTitles() {
        return handler.getTitles();
    }

    public List<String> getUsers() {
        return handler.getUsers();
    }

    public void setTicketingBackendIconResId(int iconResId)
    {
        this.ticketingBackendIconResId = iconResId;
    }

    public void setProviderIconResId(int iconResId)
    {
        this.providerIconResId = iconResId;
    }

    /**
     * Every call in this class passes trafficNetworkId as the ticketingBackendId argument.
     */
    public interface AvailableTicketsLoaderCallback
    {
        /**
         * called when the loading of tickets completed successfully
         * @param tickets a list of {@link Ticket} instances available for the selected journey
         * @param loader the loader that raised this callback
         */
        public void onTicketsLoaded(List<Ticket> tickets, String ticketingBackendId, AvailableTicketsLoader loader);

        /**
         * called when a exception has occured while fetching the tickets
         */
        public void onTicketsLoadingFailed(Exception e);

        /**
         * called right before actual loading starts (e.g. for preparing a progress layout element)
         */
        public void onTicketLoadingStarted();
    }

}
