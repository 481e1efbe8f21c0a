/*
 * Opens two drawer screens that load the operator's web content from a stub server started fresh
 * for each test, and checks what they list. The news screen needs a retry before it loads and must
 * list only the two current articles. The partner screen must list three partners in rank order
 * and open the details of a tapped one. Each test points its own configuration URL below the
 * common prefix set in setUp.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.ShellDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drawer's screens of the operator's web content against its stand-in (stubs/web): the news articles
 * published now are listed, and the combi-ticket partners by their rank.
 */
@RunWith(RobolectricTestRunner.class)
public class WebContentScreensTest {
    private ShellDriver app;
    private Process web;
    private String webUrl;

    @Before
    public void setUp() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        web = EfaStub.start("stubs/web/WebContentServer.java", port);
        // This is the common prefix under which the stub serves both the news XML and the partner
        // JSON; each test appends its own path.
        webUrl = "http://127.0.0.1:" + port + "/wwwcaches/v1/";
    }

    @After
    public void tearDown() {
        web.destroy();
        app.stop();
    }

    @Test
    public void newsListsTheArticlesPublishedNow() throws Exception {
        // The news screen reads this URL from the shared configuration, so it must be set before
        // drawer entry 11 is opened.
        AppConfig.getInstance().PointsCMSRequest_BaseUrl = webUrl + "news/android/news-android-list.xml";

        app.drawer(11);
        assertTrue(app.activity.currentFragment instanceof NewsFragment);
        // nothing is loaded yet: the screen offers to load the news again
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the latest alert dialog is the retry; only after it does the
        // container get children to wait for.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup news = app.activity.findViewById(R.id.news_container_layout);
        ShellDriver.await(() -> news.getChildCount() > 0);

        // the newest first; the article of 2019 is no longer published
        assertEquals(2, news.getChildCount());
        // The first row's title and the second row's teaser pin down both the order and the count
        // of two, because the stub also holds an article that must be filtered out.
        assertEquals("Fahrplanwechsel", ((TextView) news.getChildAt(0).findViewById(R.id.news_item_title)).getText().toString());
        assertEquals("Ab Dezember fahren auf der U14 neue Wagen.", ((TextView) news.getChildAt(1).findViewById(R.id.news_item_teaser)).getText().toString());
        // and the wait is over
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void kombiTicketPartnersAreListedByRank() throws Exception {
        AppConfig.getInstance().KombiTicketPartnerRequest_BaseUrl = webUrl + "rundummobil/kombiticket.json";

        // Drawer entry 10 opens the partner screen, which loads from the URL set just above.
        app.drawer(10);
        assertTrue(app.activity.currentFragment instanceof KombiTicketPartnerFragment);
        ViewGroup partners = app.activity.findViewById(R.id.kombiticket_partner_container);
        ShellDriver.await(() -> partners.getChildCount() > 0);
        // Three rows are expected, with the first and third titles fixing the order by rank, not
        // the order in the file.
        assertEquals(3, partners.getChildCount());
        assertEquals("Staatstheater", ((TextView) partners.getChildAt(0).findViewById(R.id.kombiticket_partner_title)).getText().toString());
        assertEquals("Mercedes-Benz Arena", ((TextView) partners.getChildAt(2).findViewById(R.id.kombiticket_partner_title)).getText().toString());

        // Clicking the middle row and idling the looper must replace the current fragment with the
        // partner's details.
        partners.getChildAt(1).performClick();
        ShellDriver.idle();
        assertTrue(app.activity.currentFragment instanceof KombiTicketPartnerDetailsFragment);
    }
}
