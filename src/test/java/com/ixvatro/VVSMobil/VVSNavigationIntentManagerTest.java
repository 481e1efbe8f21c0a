/*
 * Feeds purchase links to VVSNavigationIntentManager.handleURIParameters and reads the ticket it
 * stores in GlobalDataManager under CURRENT_TICKET_TO_PURCHASE. A complete link returns true, and
 * the ticket's extension then holds the zone list and the ids of the start and end stops. A link
 * without a destination returns false and stores nothing.
 */
package com.ixvatro.VVSMobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaLibTicketExtension;
import com.ixvatro.efa.ticketing.eosuptradelib.RendaViaProductData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The purchase link vvsmobil://purchaseticket?... becomes the ticket that the main activity buys.
 */
@RunWith(RobolectricTestRunner.class)
public class VVSNavigationIntentManagerTest {

    @Before
    public void setUp() {
        // as the app's start does before the main activity hands a link on
        AppConfig.init(new VVSMobilAppConfig());
        ContextProvider.getInstance().setContext(ApplicationProvider.getApplicationContext());
        // Clearing the stored ticket keeps the refusal test meaningful, because otherwise
        // hasGlobalValue could see a ticket left by an earlier test.
        GlobalDataManager.getInstance().removeGlobalValue(VVSNavigationIntentManager.CURRENT_TICKET_TO_PURCHASE);
    }

    @Test
    public void purchaseLinkBecomesTicketFromOriginToDestination() {
        // Zones are separated by colons, here 10/2:11, and each stop is written as id:name:place.
        // The expected zone list is 10 and 11, so the part after the slash in 10/2 is dropped.
        Uri link = Uri.parse("vvsmobil://purchaseticket?uniqueID=2611&zones=10/2:11&category=Erwachsener"
                + "&origin=5006118:Hauptbahnhof:Stuttgart&destination=5000355:Vaihingen:Stuttgart");

        assertTrue(new VVSNavigationIntentManager().handleURIParameters(link));

        Ticket ticket = (Ticket) GlobalDataManager.getInstance().getGlobalValue(VVSNavigationIntentManager.CURRENT_TICKET_TO_PURCHASE);
        assertEquals("2611", ticket.getUid());
        RendaViaProductData data = ((RendaViaLibTicketExtension) ticket.getTicketExtension()).getProductData();
        assertEquals(Arrays.asList("10", "11"), data.getTMSTariffZoneIdentifiers());
        assertEquals("5006118", data.getStartLocation().getTMSIdentifier());
        assertEquals("5000355", data.getDestinationLocation().getTMSIdentifier());
    }

    @Test
    public void purchaseLinkWithEncodedAmpersandInStopNameBecomesTicket() {
        // %20 and %26 are the percent escapes for a space and an ampersand. An unescaped & would
        // end the destination parameter at that point.
        Uri link = Uri.parse("vvsmobil://purchaseticket?uniqueID=2611&zones=10:11&category=Erwachsener"
                + "&origin=5006118:Hauptbahnhof:Stuttgart&destination=5000355:Vaihingen%20P%26R:Stuttgart");

        assertTrue(new VVSNavigationIntentManager().handleURIParameters(link));

        Ticket ticket = (Ticket) GlobalDataManager.getInstance().getGlobalValue(VVSNavigationIntentManager.CURRENT_TICKET_TO_PURCHASE);
        RendaViaProductData data = ((RendaViaLibTicketExtension) ticket.getTicketExtension()).getProductData();
        assertEquals("5000355", data.getDestinationLocation().getTMSIdentifier());
        // Only containment is checked, so the stored name may hold more text than the decoded stop
        // name.
        assertTrue(data.getDestinationLocation().getTMSName().contains("Vaihingen P&R"));
    }

    @Test
    public void purchaseLinkWithoutDestinationIsRefused() {
        // Origin and zones are given, but there is no destination and no category.
        Uri link = Uri.parse("vvsmobil://purchaseticket?uniqueID=2611&zones=10&origin=5006118:Hauptbahnhof:Stuttgart");

        assertFalse(new VVSNavigationIntentManager().handleURIParameters(link));
        assertFalse(GlobalDataManager.getInstance().hasGlobalValue(VVSNavigationIntentManager.CURRENT_TICKET_TO_PURCHASE));
    }
}
