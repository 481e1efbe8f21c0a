/*
 * Checks the two static mappings of VVSEOSUptradeLib with fixed inputs. Product names are looked
 * up from the ticket number text. The number 2611 comes back as itself, and a non-numeric text
 * gives six zeros.
 */
package com.ixvatro.VVSMobil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ticket numbers of the journey planner become the shop's product and tariff level names.
 */
@RunWith(RobolectricTestRunner.class)
public class VVSEOSUptradeLibTest {

    @Test
    public void ticketNumbersMapToShopProducts() {
        assertEquals("EinzelTicket Mobil Erw.", VVSEOSUptradeLib.getTMSProductIdentifierFromUID("17"));
        assertEquals("EinzelTicket Mobil Kind", VVSEOSUptradeLib.getTMSProductIdentifierFromUID("175"));
        assertEquals("KurzstreckenTicket", VVSEOSUptradeLib.getTMSProductIdentifierFromUID("29"));
        assertEquals("2611", VVSEOSUptradeLib.getTMSProductIdentifierFromUID("2611"));
        assertEquals("GruppenTagesTicket", VVSEOSUptradeLib.getTMSProductIdentifierFromUID("300"));
        // A word instead of a number yields the six-zero code rather than an exception.
        assertEquals("000000", VVSEOSUptradeLib.getTMSProductIdentifierFromUID("Kurzstrecke"));
    }

    @Test
    public void tariffLevelFollowsTheTicketNumberOrFallsBackToTheCategory() {
        assertEquals("1", VVSEOSUptradeLib.getTMSTariffLevelIdentifier("Erwachsener", 15));
        assertEquals("7", VVSEOSUptradeLib.getTMSTariffLevelIdentifier("Erwachsener", 28));
        // For 29, the short-trip number in the product test, the level is the empty string.
        assertEquals("", VVSEOSUptradeLib.getTMSTariffLevelIdentifier("Erwachsener", 29));
        assertEquals("3-4", VVSEOSUptradeLib.getTMSTariffLevelIdentifier("Erwachsener", 48));
        // 2611 has no level of its own here, so the category text itself is returned.
        assertEquals("Erwachsener", VVSEOSUptradeLib.getTMSTariffLevelIdentifier("Erwachsener", 2611));
    }
}
