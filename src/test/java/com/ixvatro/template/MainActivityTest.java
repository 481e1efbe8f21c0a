package com.ixvatro.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.EfaStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The older tab shell, started by its own intent against the journey-planner and tile stand-ins:
 * the startup screen hands over to the main screen, which opens with its tabs, and
 * the trips tab opens when chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private EfaStub efa;
    private Process tiles;

    @After
    public void tearDown() {
        efa.stop();
        tiles.destroy();
    }

    @Test
    public void startupScreenOpensTheMainScreenWithItsTabs() throws Exception {
        efa = new EfaStub();
        int port = EfaStub.freePort();
        tiles = EfaStub.start("stubs/tileserver/TileServer.java", port);
        AppConfig.getInstance().Map_Layer1_ConfigFile = "http://127.0.0.1:" + port + "/map.xml";
        AppConfig.getInstance().Map_Layer1_BaseUrl = "http://127.0.0.1:" + port + "/tiles/";

        StartupScreen startup = Robolectric.buildActivity(StartupScreen.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getCurrentTab());
        // The departures tab shows the board of the position's stop once the planner answers.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        main.showTab(1);
        assertTrue(main.getCurrentTab() instanceof com.ixvatro.template.tabs.TripScreen);
    }
}
