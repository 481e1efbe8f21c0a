/*
 * Starts the app's main screen: it installs the configuration, the ticketing backend class name,
 * the language and the location picker for each ticketing backend before the inherited startup
 * runs. Afterwards it loads the available tickets and keeps only deep links whose host is
 * "purchaseticket". A pending purchase is carried out when the link is handled and a ticket is
 * stored under "CurrentTicketToPurchase". The activity listens for ticketing events and for
 * backend initialisation, and it clears the intent data once a purchase finishes or the backend is
 * ready, so the same link is not processed again.
 */
package com.ixvatro.VVSMobil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLib;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerAppConfig;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

import de.rendavia.mticket.RenteroLibrary;

import java.util.List;

public class VVSMobilMainActivity extends StuttgartJourneyPlannerMainActivity implements ITicketingManager.TicketingListener, VVSEOSUptradeLib.BackendInitializedListener {

    private VVSNavigationIntentManager navigationIntentManager;

    /**
     * Set only by onBackendInitialized and read in onResume to decide whether deep link data can
     * be dropped.
     */
    private boolean ticketingBackendInitalised = false;

    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        VVSMobilAppConfig config = new VVSMobilAppConfig();
        config.httpListener = this;
        // The config is registered before anything below reads AppConfig.getInstance(), which
        // would otherwise throw IllegalStateException through VVSMobilAppConfig.getInstance.
        AppConfig.init(config);

        // The ticketing library is given this subclass by its class name, and using getName()
        // keeps the string correct if the class is renamed.
        RendaViaLib.RENDAVIA_DERIVED_CLASS = VVSEOSUptradeLib.class.getName();

        String language = getResources().getString(R.string.client_language);
        I18n.setApplicationPackageName(getApplication().getPackageName());
        I18n.setLanguage(language);

        Intent mapActivityIntent = new Intent(this, VVSEOSPointPickerActivity.class);
        for (String backendKey : RenteroLibrary.getBackendKeys(this)) {
            try {
                // A backend that throws SecurityException is skipped, and the loop carries on with
                // the next key.
                RenteroLibrary.setLocationPickerIntent(this, backendKey, mapActivityIntent);
            } catch (SecurityException e) {
                // skip backends that refuse the location picker intent
                continue;
            }
        }

        navigationIntentManager = new VVSNavigationIntentManager();

        // This static field holds a reference to the activity until onBackendInitialized sets it
        // back to null.
        VVSEOSUptradeLib.backendInitializedListener = this;
        TicketingManager.getInstance().addTicketingListener(this);
        super.onCreate(savedInstanceState);

        // With the config above this is true, because exactly one backend, "RendaViaLib", is
        // listed.
        if (AppConfig.getInstance().Ticketing_Backends != null && AppConfig.getInstance().Ticketing_Backends.length > 0) {
            ITicketingManager ticketingManager = TicketingManager.getInstance();
            // The cast assumes the manager is the concrete TicketingManager. Injection is
            // attempted only while no available tickets result is stored yet.
            if ((((TicketingManager) ticketingManager).getAvailableTicketsSharedResult()) == null)//If no available tickets are loaded yet
            {
                try {
                    ticketingManager.inject(this);
                } catch (MobileTicketingException e) {
                    // An injection failure is only logged, and loading is still attempted on the
                    // next line.
                    MDVLogger.e("TicketingBaseActivity", e.getLocalizedMessage(), e);
                }
            }
            ticketingManager.loadAvailableTickets(new Trip(), this);
        }

        // Any deep link whose host is not "purchaseticket" is dropped here, so onResume only ever
        // sees purchase links.
        if (getIntent() != null && getIntent().getData() != null) {
            if (!"purchaseticket".equals(getIntent().getData().getHost())) {
                getIntent().setData(null);
            }
        }

        //remove old style Tariff Zones
        if (!ProfileManager.getInstance().hasAppPreference("RemoveOldStyleZones")) {
            removeOldStyleTariffZones();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // prevent nested Fragment state from being restored
        outState.remove("android:support:fragments");
    }

    private void removeOldStyleTariffZones() {
        // drop the stored tariff zones once and remember that this was done
        ProfileManager.getInstance().removeAppPreference("MY_TICKETS_ZONES");

        // The marker is written after the removal, so an interruption in between only causes the
        // harmless removal to run again on the next start.
        ProfileManager.getInstance().setAppPreference("RemoveOldStyleZones", "done");
    }

    protected void onResume() {
        super.onResume();

        if (getIntent() != null) {
            // checkForTicketToPurchase always runs because it is the first operand. If a purchase
            // starts before the backend is ready, the data is kept, and onBackendInitialized later
            // clears it. Its rerun there finds no stored ticket, so there is no second purchase.
            if (!checkForTicketToPurchase() || ticketingBackendInitalised) {
                getIntent().setData(null);
            }
        }

        // The dialog appears on every resume until the preference has been stored, and only when
        // analytics is enabled.
        if (!ProfileManager.getInstance().hasAppPreference("ACTIVATE_GOOGLE_ANALYTICS") && StuttgartJourneyPlannerAppConfig.getInstance().Analytics_Enabled)
            showGoogleAnalyticsDialog();
    }

    /**
     * Returns true only if there is intent data, the navigation manager accepts it, the host is
     * "purchaseticket" and a ticket is stored. It then empties the cart so that only this ticket
     * is bought, and removes the stored ticket so that a later call cannot buy it again.
     */
    private boolean checkForTicketToPurchase() {
        if (getIntent().getData() != null)
        {
            Uri data = getIntent().getData();
            if (navigationIntentManager.handleURIParameters(data)) {
                if ("purchaseticket".equals(data.getHost()))//Uri://app/param1/param2/param3 -> param1 is the host, param2-3 are paths
                {
                    if (GlobalDataManager.getInstance().hasGlobalValue("CurrentTicketToPurchase")) {
                        TicketingManager.getInstance().clearShoppingCart();
                        //Add the ticket to purchase in the cart and order it
                        TicketingManager.getInstance().addToCart((Ticket) GlobalDataManager.getInstance().getGlobalValue("CurrentTicketToPurchase"));
                        TicketingManager.getInstance().purchaseTickets();
                        //Clear entry
                        GlobalDataManager.getInstance().removeGlobalValue("CurrentTicketToPurchase");
                        //Prevent going through here after purchase
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called here, so getIntent() elsewhere in this class keeps returning the
        // intent the activity already holds.
        super.onNewIntent(intent);
    }

    @Override
    public void onAuthenticationStatusChange(boolean z) {

    }

    /**
     * This and the other empty callbacks do nothing; only a finished purchase and backend
     * initialisation trigger work in this activity.
     */
    @Override
    public void onAvailableTicketsLoaded(List<Ticket> list) {

    }

    @Override
    public void onPurchasedTicketsLoaded(List<Ticket> list) {

    }

    @Override
    public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> list) {

    }

    @Override
    public void onStartIntent(Intent intent) {

    }

    @Override
    public void onTicketPlacedInShoppingCart() {

    }

    @Override
    public void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException e) {
        // Only on success is the link data cleared and the activity unregistered; after an error
        // it stays registered for further ticketing events.
        if (e == null) {
            getIntent().setData(null);
            TicketingManager.getInstance().removeTicketingListener(this);
        }
    }

    @Override
    public void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs ticketPurchaseProgressUpdateArgs) {

    }

    @Override
    public void onTicketingError(MobileTicketingException e) {

    }

    @Override
    public void onBackendInitialized() {
        // The flag is set first so that onResume drops the link data from now on. The purchase
        // check then runs once with the backend ready, the data is cleared, and the static
        // listener is unset so that this fires only once.
        ticketingBackendInitalised = true;
        checkForTicketToPurchase();
        getIntent().setData(null);
        VVSEOSUptradeLib.backendInitializedListener = null;
    }
}
