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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drawer's news against the web content stand-in (stubs/web): the articles published now are listed.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
    private ShellDriver app;
    private Process web;

    @After
    public void tearDown() {
        if (web != null) web.destroy();
        if (app != null) app.stop();
    }

    @Test
    public void newsListsTheArticlesPublishedNow() throws Exception {
        app = new ShellDriver();
        int port = EfaStub.freePort();
        web = EfaStub.start("stubs/web/WebContentServer.java", port);
        AppConfig.getInstance().PointsCMSRequest_BaseUrl = "http://127.0.0.1:" + port + "/wwwcaches/v1/news/android/news-android-list.xml";

        app.drawer(11);
        assertTrue(app.activity.currentFragment instanceof NewsFragment);
        // nothing is loaded yet: the screen offers to load the news again
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup news = app.activity.findViewById(R.id.news_container_layout);
        ShellDriver.await(() -> news.getChildCount() > 0);

        // the newest first; the article of 2019 is no longer published
        assertEquals(2, news.getChildCount());
        assertEquals("Fahrplanwechsel", ((TextView) news.getChildAt(0).findViewById(R.id.news_item_title)).getText().toString());
        assertEquals("Ab Dezember fahren auf der U14 neue Wagen.", ((TextView) news.getChildAt(1).findViewById(R.id.news_item_teaser)).getText().toString());
        // and the wait is over
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
