package com.ixvatro.stuttgartjourneyplanner.fragments;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start loads the news of the content system (its stand-in stubs/web); the drawer's news list
 * them at once, without loading them again.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAtTheStartTest {
    private ShellDriver app;
    private Process web;

    @After
    public void tearDown() {
        if (web != null) web.destroy();
        if (app != null) app.stop();
    }

    @Test
    public void newsLoadedAtTheStartAreListed() throws Exception {
        int port = EfaStub.freePort();
        web = EfaStub.start("stubs/web/WebContentServer.java", port);
        // the start's background work waits until the content system's address names the stand-in
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = new ShellDriver();
        AppConfig.getInstance().PointsCMSRequest_BaseUrl = "http://127.0.0.1:" + port + "/wwwcaches/v1/news/android/news-android-list.xml";
        background.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);
        ShellDriver.idle();

        app.drawer(11);
        ViewGroup news = app.activity.findViewById(R.id.news_container_layout);
        assertEquals(2, news.getChildCount());
        assertEquals("Neue Stadtbahnwagen", ((TextView) news.getChildAt(1).findViewById(R.id.news_item_title)).getText().toString());
    }
}
