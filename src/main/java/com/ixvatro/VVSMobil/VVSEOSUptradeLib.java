/*
 * Connects trip ticket lookups to RenteroLibrary. loadAvailableTickets loads the tickets for a
 * trip and tags each with this backend's name. It then builds product data for each ticket from
 * its UID, the trip's stops, tariff zones and departure day, and asks the library whether the
 * ticket can be bought. Readiness is held in the inherited backendInitialized flag and announced
 * through the single static listener. The flag is set when a product sync finishes, when starting
 * one fails, or when a manifest was already synced; a failed sync instead allows loading without
 * readiness until a load succeeds. Purchasability checks block the calling thread on a
 * CountDownLatch until the library's callback fires. initRendaViaBackend registers the listeners
 * before it starts syncing on the UI thread.
 */
package com.ixvatro.VVSMobil;

import android.content.Context;
import android.util.Log;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLib;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLibTicketExtension;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLocation;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaProductData;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaSimpleProductData;
import com.ixvatro.efa.ticketing.exceptions.AvailableTicketsLoadingException;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

import de.rendavia.mticket.RenteRoMobileShopLocation;
import de.rendavia.mticket.RenteRoMobileShopProductData;
import de.rendavia.mticket.RenteRoMobileShopSimpleProductData;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryProductSyncEventListener;
import de.rendavia.mticket.RenteroLibraryPurchaseEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ticketing backend that checks and opens trip tickets through RenteroLibrary, listening for
 * product-sync and purchase events.
 */
public class VVSEOSUptradeLib extends RendaViaLib implements RenteroLibraryProductSyncEventListener,RenteroLibraryPurchaseEventListener{
    /**
     * Single static slot shared by all instances; every path here that marks the backend ready
     * calls it if it is set, and assigning a new listener replaces the old one.
     */
    public static BackendInitializedListener backendInitializedListener;


    /**
     * Called with no arguments whenever this class marks the backend ready, so the receiver cannot
     * tell which path led there.
     */
    public static interface BackendInitializedListener {
        void onBackendInitialized();
    }

    /**
     * Library callback after a manifest sync completes; once the flag is set, the next
     * loadAvailableTickets call that has a trip goes on to load tickets.
     */
    @Override
    public void onProductSyncFinished() {
        MDVLogger.d(getName(), "ProductSyncFinished");
        backendInitialized = true;
        
        if (VVSEOSUptradeLib.backendInitializedListener != null){
            VVSEOSUptradeLib.backendInitializedListener.onBackendInitialized();
        }
    }

    @Override
    public void onProductSyncFailed(int type) {
        MDVLogger.d(getName(), "ProductSyncFailed");
        //Try to load tickets anyway
        loadTicketsOnceAnyway = true;
    }

    @Override
    protected void addRenteroLibraryListener(Context context){
        RenteroLibrary.addProductSyncEventListener(this);
        RenteroLibrary.addPurchaseEventListener(this);
    }

    @Override
    protected void removeRenteroLibraryListener() {
        RenteroLibrary.removeProductSyncEventListener(this);
        RenteroLibrary.removePurchaseEventListener(this);
    }

    @Override
    protected boolean syncProductsIfNessesary() {
        //Sync if no sync has occurred yet
        if (!RenteroLibrary.hasSyncedManifest()) {
            MDVLogger.d("TicketingEOS", "Normal Product syncing");
            boolean successfullyInitialized = RenteroLibrary.syncManifest(StuttgartJourneyPlannerMainActivity.context, false);
            if (!successfullyInitialized) {
                backendInitialized = true;

                if (VVSEOSUptradeLib.backendInitializedListener != null){
                    VVSEOSUptradeLib.backendInitializedListener.onBackendInitialized();
                }
            }


            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean tryToPurchaseTicket(Ticket ticket) throws RendaViaLib.MDVEOSProductNotFoundException {
        // Only tickets whose extension carries simple product data are tried; all others return
        // false. The extension is cast to RendaViaLibTicketExtension, so any other extension type
        // throws ClassCastException.
        if (ticket.getTicketExtension()!= null && ((RendaViaLibTicketExtension)ticket.getTicketExtension()).getSimpleProductData() != null) {
            // Try to buy this Ticket
            final CountDownLatch latch = new CountDownLatch(1);
            final EOSSimpleProductData archiveToComplete = (EOSSimpleProductData) ((RendaViaLibTicketExtension) ticket.getTicketExtension()).getSimpleProductData();
            final AtomicBoolean completed = new AtomicBoolean(false);
            // The callback opens the product screen whatever the answer is, then records the
            // answer and releases the latch.
            RenteroLibrary.isProductPurchasable(archiveToComplete, context, (complete) -> {
                RenteroLibrary.showProduct(StuttgartJourneyPlannerMainActivity.context, archiveToComplete, false);
                completed.set(complete);
                latch.countDown();
            });

            try {
                // Waits with no timeout, so this thread stays blocked until the callback fires. An
                // interrupt is swallowed, and the method then returns false because completed was
                // never set.
                latch.await();
            } catch (Exception ex) {
            }

            return completed.get();
        } else {
            return false;
        }
    }

    @Override
    public List<Ticket> getTickets(Context context) {
        // Purchased Tickets are currently not supported
        return new ArrayList<Ticket>();
    }

    @Override
    public void onPurchaseFinished(boolean b, boolean b1) {
    }

    @Override
    public void onPurchaseInterrupted() {
    }

    @Override
    protected void updateTicketProperties(List<Ticket> tickets, Trip trip) {
        int j = 1;
        for (Ticket ticket: tickets){
            // j counts from 1 only for the progress log, e.g. "Checking Ticket 2 of 5".
            Log.d("Checking","Checking Ticket " + j + " of " + tickets.size());
            j++;
            //Transform Ticket Information
            transformServerTicketToExtension(ticket, trip);
            MDVLogger.d("TicketingEOS","Checking for EOS-Ticket - TICKET-ID: " + ticket.getUid() + " EOSName:" + ((RendaViaLibTicketExtension)ticket.getTicketExtension()).getEOSName() + " tariffLevel: " + ((RendaViaLibTicketExtension)ticket.getTicketExtension()).getTariffLevel());

            // Synchronous Check if this Ticket is purchasable
            CountDownLatch latch = new CountDownLatch(1);
            try {
                // Here await has no timeout, so one unanswered check holds up the rest of the
                // list. Exceptions from the cast or the library call are swallowed, and
                // purchasable keeps its previous value.
                RenteroLibrary.isProductPurchasable((EOSSimpleProductData) ((RendaViaLibTicketExtension)ticket.getTicketExtension()).getSimpleProductData(), context, (purchasable) -> {
                    ticket.setPurchasable(purchasable);
                    latch.countDown();

                });

                latch.await();
            } catch (Exception e) {
            }

            //Set Touched Zones
            if (ticket.getUid() != null
                    && ticket.getUid().equals(AppConfig.getInstance().Ticket_ShortTripTicketID)){
                //Touched Zones for certain Tickets
                ticket.setTouchedZones(I18n.get("Ticket.TouchedZones_ShortTrip"));
            }else if (AppConfig.getInstance().Ticket_TouchedZonesName != null
                    && ticket.getName().equals(AppConfig.getInstance().Ticket_TouchedZonesName)){
                //Touched Zones (FareZones); a fare of 3.0 gives the key "Ticket.TouchedZones_3".
                ticket.setTouchedZones(I18n.get("Ticket.TouchedZones_"+(int)ticket.getFare()));
            }
        }
    }

    @Override
    public void updateTicketProperties(Ticket ticket, Trip trip) {
        //Transform Ticket Information
        transformServerTicketToExtension(ticket, trip);
        MDVLogger.d("TicketingEOS","Checking for EOS-Ticket - TICKET-ID: " + ticket.getUid() + " EOSName:" + ((RendaViaLibTicketExtension)ticket.getTicketExtension()).getEOSName() + " tariffLevel: " + ((RendaViaLibTicketExtension)ticket.getTicketExtension()).getTariffLevel());

        // Synchronous Check if this Ticket is purchasable
        CountDownLatch latch = new CountDownLatch(1);
        RenteroLibrary.isProductPurchasable((EOSSimpleProductData) ((RendaViaLibTicketExtension)ticket.getTicketExtension()).getSimpleProductData(), context, (purchasable) -> {
            ticket.setPurchasable(purchasable);
            latch.countDown();

        });

        try {
            // Bounded wait: after 5000 ms the method moves on, and purchasable keeps whatever
            // value it had before.
            latch.await(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }

        //Set Touched Zones
        if (ticket.getUid() != null
                && ticket.getUid().equals(AppConfig.getInstance().Ticket_ShortTripTicketID)){
            //Touched Zones for certain Tickets
            ticket.setTouchedZones(I18n.get("Ticket.TouchedZones_ShortTrip"));
        }else if (AppConfig.getInstance().Ticket_TouchedZonesName != null
                && ticket.getName().equals(AppConfig.getInstance().Ticket_TouchedZonesName)){
            //Touched Zones (FareZones)
            ticket.setTouchedZones(I18n.get("Ticket.TouchedZones_"+(int)ticket.getFare()));
        }
    }

    @Override
    public void loadAvailableTickets(final Trip trip, Context context, final TicketingManager.AvailableTicketsSharedResult result) {
        // Kept on the instance because tryToPurchaseTicket and both updateTicketProperties
        // overloads pass this field to the library.
        this.context = context;
        if ((trip != null && backendInitialized) || loadTicketsOnceAnyway){
            AvailableTicketsLoader mticketAvailableTickets = new AvailableTicketsLoader();
            mticketAvailableTickets.setCallback(new AvailableTicketsLoader.AvailableTicketsLoaderCallback() {
                @Override
                public void onTicketLoadingStarted() {
                }

                @Override
                public void onTicketsLoaded(List<Ticket> tickets, String optionName, AvailableTicketsLoader loader) {
                    //Assign Backend Names
                    for (Ticket t: tickets) {
                        // Each ticket lists only this backend, and this backend is also its
                        // selected one.
                        t.setTicketingBackends(new String[]{getName()});
                        t.setSelectedTicketingBackend(getName());
                    }

                    // Any exception while converting or checking is printed and swallowed. In that
                    // case result gets neither tickets nor an error, and the one-shot flag stays
                    // set for the next call.
                    try {
                        updateTicketProperties(tickets, trip);
                        result.addResult(trip, tickets, true);
                        // Cleared only here, so after a failed sync, loads without readiness keep
                        // being allowed until one of them succeeds.
                        loadTicketsOnceAnyway = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTicketsLoadingFailed(Exception e) {
                    // Reports the loader's failure through the shared result; the one-shot flag is
                    // left as it is.
                    result.reportError(new AvailableTicketsLoadingException(e));
                }
            });
            mticketAvailableTickets.loadTickets(context, trip);
        }else{
            if (!backendInitialized){
                // Only starts init. Readiness is announced later through
                // backendInitializedListener or the sync callbacks, not through this call's
                // result.
                initRendaViaBackend();
            }
        }
    }

    @Override
    protected void initRendaViaBackend() {
        addRenteroLibraryListener(StuttgartJourneyPlannerMainActivity.context);
        //Initialize EOS
        StuttgartJourneyPlannerMainActivity.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // False means no sync was started here, so readiness is set directly instead
                    // of waiting for onProductSyncFinished.
                    if (!syncProductsIfNessesary()) {
                        MDVLogger.d("TicketingEOS", "Products already synced");
                        backendInitialized = true;

                        if (VVSEOSUptradeLib.backendInitializedListener != null){
                            VVSEOSUptradeLib.backendInitializedListener.onBackendInitialized();
                        }
                    }
                } catch (Exception ex) {
                    // Errors are only logged and backendInitialized stays false, so the next
                    // loadAvailableTickets call without the one-shot flag starts init again.
                    MDVLogger.e("TicketingEOS", ex.getMessage(), ex);
                }
            }
        });
    }

    //Getting Ticket Information from VVS-Mobil Backend for EOS-Uptrade specific information
    public void transformServerTicketToExtension(Ticket ticket, final Trip trip) {
        // Builds new extension and product data on each call, replacing the ticket's earlier
        // extension. The full and the simple product data get the same product, zone, location and
        // validity values; only the full data gets the tariff level. A ticket with a null UID is
        // left untouched.
        VVSEOSUptradeLibTicketExtension ticketData = new VVSEOSUptradeLibTicketExtension();
        EOSProductData eosTicketData = new EOSProductData();
        EOSSimpleProductData eosSimpleTicketData = new EOSSimpleProductData();
        ticketData.setProductData(eosTicketData);
        ticketData.setSimpleProductData(eosSimpleTicketData);
        if (ticket.getUid() != null) {
            // Any character that Character.isDigit rejects, such as a sign or a space, sets the
            // UID to "-1", e.g. "12a". An empty UID is also set to "-1". The change is written to
            // the ticket itself, not just to a local copy.
            if(!ticket.getUid().isEmpty()) { //Test if all elements are digits
                for(char c : ticket.getUid().toCharArray()) {
                    if(!Character.isDigit(c)) {
                        //Set FakeID for Case that Uid contains 'ü' etc.
                        ticket.setUid("-1");
                        break;
                    }
                }
            } else {
                ticket.setUid("-1");
            }
            int intUID;
            try {
                // A digit-only UID too long for an int, e.g. "99999999999", passes the digit test
                // but fails to parse here and gives intUID -1. The product lookup below then
                // cannot parse it either and returns "000000".
                intUID = Integer.parseInt(ticket.getUid().trim());
            } catch (Exception e) {
                intUID = -1;
                e.printStackTrace();
            }
            eosTicketData.setTMSProductIdentifier(getTMSProductIdentifierFromUID(ticket.getUid().trim()));
            eosSimpleTicketData.setTMSProductIdentifier(getTMSProductIdentifierFromUID(ticket.getUid().trim()));
            // Takes the parsed int, so a UID set to "-1" finds no tariff level and falls back to
            // the ticket's category.
            String tmsTariffIdentifier = getTMSTariffLevelIdentifier(ticket.getCategory(), intUID);
            eosTicketData.setTMSTariffLevelIdentifier(tmsTariffIdentifier);

            if (trip!=null) {
                Odv mainFirstStop = trip.getFirstStop();
                String number = mainFirstStop.getID();
                //Setting the Stop ID to the Short ID
                if (mainFirstStop != null) {
                    String id = mainFirstStop.getID();
                    // IDs strictly between 1000000 and 2000000 are shortened by 1000000, e.g.
                    // "1005002" becomes "5002"; other IDs pass through as they are. A non-numeric
                    // ID makes parseInt throw, and the exception leaves this method.
                    int iId = Integer.parseInt(id);
                    if (iId > 1000000 && iId < 2000000) {
                        iId -= 1000000;
                        id = String.valueOf(iId);
                    }
                    number = id;
                }
                //Check if Route has Zones
                if (trip.getTariffZones().size()>0){
                    //Setting the Touched Zones, cut off everything from "/" on
                    List<String> items = new ArrayList<String>();
                    // Example: "10/20" becomes "10", while a zone with no slash is kept whole. If
                    // the trip has no zones, neither product data gets zone identifiers.
                    for (String k: trip.getTariffZones()){
                        if (k.contains("/")){
                            k = k.substring(0,k.indexOf("/"));
                        }
                        items.add(k);
                    }

                    // The same list object goes to both product data.
                    eosTicketData.setTMSTariffZoneIdentifiers(items);
                    eosSimpleTicketData.setTMSTariffZoneIdentifiers(items);
                }


                //tms-start
                EOSLocation start = new EOSLocation();
                // One location object is given to both product data, and its name and type are set
                // only after that.
                start.setTMSIdentifier(number);
                eosTicketData.setTMSStartLocation(start);
                eosSimpleTicketData.setTMSStartLocation(start);

                //tms-start.name
                start.setTMSName(mainFirstStop.getFullNameWithoutPlatform());

                //tms-start.type
                start.setTMSType(0);//Always 0

                //tms-dest
                Odv mainDestination = trip.getDestination();
                // Same ID shortening as for the start stop.
                number = mainDestination.getID();
                if (mainDestination!=null){
                    String id = mainDestination.getID();
                    int iId = Integer.parseInt(id);
                    if (iId>1000000 && iId <2000000){
                        iId = iId - 1000000;
                        id = String.valueOf(iId);
                    }
                    number = id;
                }
                EOSLocation dest = new EOSLocation();
                dest.setTMSIdentifier(number);
                eosTicketData.setTMSDestinationLocation(dest);
                eosSimpleTicketData.setTMSDestinationLocation(dest);

                //tms-dest.name
                dest.setTMSName(mainDestination.getFullNameWithoutPlatform());

                //tms-dest.type
                dest.setTMSType(0); //Always 0

                //tms-validity-begin: start of the departure day
                Calendar validityBegin = Calendar.getInstance();
                // Calendar.getInstance uses the device's default time zone, so this is local
                // midnight of the departure day; e.g. a departure at 14:35 gives 00:00:00.000 of
                // the same date.
                validityBegin.setTimeInMillis(trip.getPlannedDepartureStamp());
                validityBegin.set(Calendar.HOUR_OF_DAY, 0);
                validityBegin.set(Calendar.MINUTE, 0);
                validityBegin.set(Calendar.SECOND, 0);
                validityBegin.set(Calendar.MILLISECOND, 0);
                eosTicketData.setTMSValidityBegin(new Date(validityBegin.getTimeInMillis()));
                eosSimpleTicketData.setTMSValidityBegin(new Date(validityBegin.getTimeInMillis()));
            } else {
                //tms-validity-begin: start of today
                Calendar validityBegin = Calendar.getInstance();
                // Without a trip, no stops or zones are set; only the validity begin is filled,
                // from the current time cut back to local midnight.
                validityBegin.setTimeInMillis(DateTimeHelper.now());
                validityBegin.set(Calendar.HOUR_OF_DAY, 0);
                validityBegin.set(Calendar.MINUTE, 0);
                validityBegin.set(Calendar.SECOND, 0);
                validityBegin.set(Calendar.MILLISECOND, 0);
                eosTicketData.setTMSValidityBegin(new Date(validityBegin.getTimeInMillis()));
                eosSimpleTicketData.setTMSValidityBegin(new Date(validityBegin.getTimeInMillis()));
            }

            // Reached only with a non-null UID, so only such tickets get an extension from this
            // method.
            ticket.setTicketExtension(ticketData);
        }
    }

    /**
     * Maps a UID string to a product identifier by fixed ranges. Values that match no range, such
     * as -1, 0 to 14 or 47 to 49, get the final fallback name. Input that does not parse as an
     * int, such as null or "12a", is logged and returns "000000".
     */
    public static String getTMSProductIdentifierFromUID(String uid) {
        //tms-product-identifiers
        //EinzelTicket Mobil Erw				15 - 21
        //EinzelTicket Mobil Kind				22 - 28, 173 - 179
        //KurzstreckenTicket					29
        //EinzelTagesTicket					44 - 46, 183 - 192
        //WochenTicket						50 - 56
        //MonatsTicket						57 - 63
        //Umwelt- MonatsTicket				131 - 137
        //ETT Ludwigsburg						504
        //GTT Ludwigsburg						505

        try {
            String tmsProductIdentifier;
            int uidInt = Integer.parseInt(uid);
            if (uidInt >= 15 && uidInt <= 21) {
                tmsProductIdentifier = "EinzelTicket Mobil Erw.";
            } else if (uidInt >= 22 && uidInt <= 28) {
                tmsProductIdentifier = "EinzelTicket Mobil Kind";
            } else if (uidInt == 29) {
                tmsProductIdentifier = "KurzstreckenTicket";
            } else if (uidInt >= 44 && uidInt <= 46) {
                tmsProductIdentifier = "EinzelTagesTicket";
            } else if (uidInt >= 183 && uidInt <= 192) {
                tmsProductIdentifier = "EinzelTagesTicket";
            } else if (uidInt >= 50 && uidInt <= 56) {
                tmsProductIdentifier = "WochenTicket";
            } else if (uidInt >= 57 && uidInt <= 63) {
                tmsProductIdentifier = "MonatsTicket";
            } else if (uidInt >= 131 && uidInt <= 137) {
                tmsProductIdentifier = "9-Uhr-UmweltTicket (MonatsTicket)";
            } else if (uidInt >= 173 && uidInt <= 179) {
                tmsProductIdentifier = "EinzelTicket Mobil Kind";
            } else if (uidInt == 504) {
                tmsProductIdentifier = "ETT Ludwigsburg";
            } else if (uidInt == 505) {
                tmsProductIdentifier = "GTT Ludwigsburg";
            } else if (uidInt == 506) {
                tmsProductIdentifier = "050802";
            } else if (uidInt == 507) {
                tmsProductIdentifier = "050602";
            } else if (uidInt == 508) {
                tmsProductIdentifier = "122102";
            } else if (uidInt == 509) {
                tmsProductIdentifier = "050803";
            } else if (uidInt == 510) {
                tmsProductIdentifier = "050603";
            } else {
                // UIDs above 999 are passed through unchanged, e.g. "2000" returns "2000", while
                // 30 returns the fallback name.
                if (uidInt > 999) {
                    tmsProductIdentifier = uid;
                } else {
                    tmsProductIdentifier = "GruppenTagesTicket";
                }
            }
            return tmsProductIdentifier;
        } catch (Exception ex) {
            MDVLogger.e("getTMSProductIdentifierFromUID:", ex.getMessage());
            return "000000";
        }
    }

    /**
     * For UIDs 15 to 28, uid % 7 gives a level from 1 to 7, with 0 read as 7: 15 gives 1, 21 gives
     * 7, 22 gives 1 again and 28 gives 7. UID 29 gets an empty identifier. In 44 to 49 the values
     * pair up: 44 and 47 give "1-2", 45 and 48 give "3-4", 46 and 49 give "Netz". Any other UID,
     * including -1, returns category as given, which may be null.
     */
    public static String getTMSTariffLevelIdentifier(String category, int uid) {
        //Falls back to the category if the UID has no known tariff level
        String tariffLevelIdentifier = category;


        if (uid >= 15 && uid <= 28) {
            int count = uid % 7;
            if (count == 0) count = 7;
            tariffLevelIdentifier = count + "";
        } else if (uid == 29) {
            tariffLevelIdentifier = "";
        } else if (uid >= 44 && uid <= 49) {
            switch (uid) {
                case 44:
                case 47:
                    tariffLevelIdentifier = "1-2";
                    break;
                case 45:
                case 48:
                    tariffLevelIdentifier = "3-4";
                    break;
                case 46:
                case 49:
                    tariffLevelIdentifier = "Netz";
                    break;
                // Never taken, because the outer check already limits uid to 44 through 49; the
                // category stays.
                default:
                    break;
            }

        }
        return tariffLevelIdentifier;
    }

    /**
     * Adapts the inherited product data to the library's shop interface. Each getter wraps the
     * stored location in a new EOSLocation on every call.
     */
    public static class EOSProductData extends RendaViaProductData implements RenteRoMobileShopProductData {
        @Override
        public RenteRoMobileShopLocation getTMSStartLocation() {
            return new EOSLocation(super.getStartLocation());
        }

        @Override
        public List<RenteRoMobileShopLocation> getTMSViaLocations() {
            List<RenteRoMobileShopLocation> locations = new ArrayList<>();
            locations.add(new EOSLocation(super.getViaLocation()));
            return locations;
        }

        @Override
        public RenteRoMobileShopLocation getTMSDestinationLocation() {
            return new EOSLocation(super.getDestinationLocation());
        }
    }

    /**
     * Same adaptation as EOSProductData, but it reads the simple product data's tms location
     * getters.
     */
    public static class EOSSimpleProductData extends RendaViaSimpleProductData implements RenteRoMobileShopSimpleProductData {

        @Override
        public RenteRoMobileShopLocation getTMSStartLocation() {
            return new EOSLocation(super.getTmsStartLocation());
        }

        @Override
        public List<RenteRoMobileShopLocation> getTMSViaLocations() {
            List<RenteRoMobileShopLocation> locations = new ArrayList<>();
            locations.add(new EOSLocation(super.getTmsViaLocations()));
            return locations;
        }

        @Override
        public RenteRoMobileShopLocation getTMSDestinationLocation() {
            return new EOSLocation(super.getTmsDestinationLocation());
        }
    }

    /**
     * Location type that both adapters return and that transformServerTicketToExtension builds
     * directly.
     */
    static class EOSLocation extends RendaViaLocation implements RenteRoMobileShopLocation {

        /**
         * Copies the identifier, geolocation, name, region and type one field at a time; a null
         * source gives an empty location instead of throwing.
         */
        public EOSLocation(RendaViaLocation other) {
            if (other != null) {
                this.setTMSIdentifier(other.getTMSIdentifier());
                this.setTMSLocation(other.getTMSGeoLocation());
                this.setTMSName(other.getTMSName());
                this.setTMSRegion(other.getTMSRegion());
                this.setTMSType(other.getTMSType());

            }
        }

        public EOSLocation() {

        }
    }


}
