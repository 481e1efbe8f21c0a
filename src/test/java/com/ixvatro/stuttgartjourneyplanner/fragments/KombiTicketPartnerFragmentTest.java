package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The drawer's combi-ticket partners against the web content stand-in (stubs/web): listed by their rank.
 */
@RunWith(RobolectricTestRunner.class)
public class KombiTicketPartnerFragmentTest {
    private ShellDriver app;
    private Process web;

    @After
    public void tearDown() {
        if (web != null) web.destroy();
        if (app != null) app.stop();
    }

    @Test
    public void partnersAreListedByRank() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        web = EfaStub.start("stubs/web/WebContentServer.java", port);
        AppConfig.getInstance().KombiTicketPartnerRequest_BaseUrl = "http://127.0.0.1:" + port + "/wwwcaches/v1/rundummobil/kombiticket.json";

        app.drawer(10);
        assertTrue(app.activity.currentFragment instanceof KombiTicketPartnerFragment);
        ViewGroup partners = app.activity.findViewById(R.id.kombiticket_partner_container);
        ShellDriver.await(() -> partners.getChildCount() > 0);
        assertEquals(3, partners.getChildCount());
        assertEquals("Staatstheater", ((TextView) partners.getChildAt(0).findViewById(R.id.kombiticket_partner_title)).getText().toString());
        assertEquals("Mercedes-Benz Arena", ((TextView) partners.getChildAt(2).findViewById(R.id.kombiticket_partner_title)).getText().toString());

        partners.getChildAt(1).performClick();
        ShellDriver.idle();
        assertTrue(app.activity.currentFragment instanceof KombiTicketPartnerDetailsFragment);
    }
}
