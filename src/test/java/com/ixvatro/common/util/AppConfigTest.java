/*
 * Starts the config server from EfaStub as a separate process on a free port, then starts the main
 * activity so the app's own configuration is in place. loadRemoteConfig is pointed at that server
 * by swapping the host of the configured RemoteConfig address. The remote load runs in the
 * background, so the test polls for its last expected entry before asserting. tearDown restores
 * the active planner key to Efa1 and destroys the server process.
 */
package com.ixvatro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.ixvatro.VVSMobil.VVSMobilMainActivity;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.EfaStub;
import com.ixvatro.efa.profile.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's configuration after its start: the remote configuration from the configuration
 * server stand-in (stubs/config) adds its journey planners, network plans and sharing providers
 * (the app's own planner of the same name stays), and a reload after switching to the added
 * planner sends the requests there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * Server process started in setUp and destroyed in tearDown.
     */
    private Process configServer;
    private String server;

    @Before
    public void setUp() throws Exception {
        // The free port is found first; both the started server and the base URL use that same
        // port.
        int port = EfaStub.freePort();
        configServer = EfaStub.start("stubs/config/ConfigServer.java", port);
        server = "http://127.0.0.1:" + port;
    }

    @After
    public void tearDown() {
        // The active key is shared state, so it is reset to Efa1 and later tests use the app's own
        // planner.
        ProfileManager.getInstance().setActiveEfaKey("Efa1");
        configServer.destroy();
    }

    @Test
    public void remoteConfigurationAddsItsPlannersAndPlansAndReloadSwitchesToThem() throws Exception {
        Robolectric.buildActivity(VVSMobilMainActivity.class).setup();
        AppConfig config = AppConfig.getInstance();
        String ownBaseUrl = config.EfaConfigs.get("Efa1").BaseUrl;

        config.loadRemoteConfig(config.RemoteConfig.replaceFirst("https://[^/]+", server));
        // Polls up to 100 times at 100 ms, about 10 s, for the regiorad sharing entry.
        for (int i = 0; i < 100 && !config.ModeSharing.containsKey("regiorad"); i++) Thread.sleep(100);

        assertEquals(ownBaseUrl, config.EfaConfigs.get("Efa1").BaseUrl);
        assertEquals(server + "/regio/", config.EfaConfigs.get("RegioEfa").BaseUrl);
        // The remote plan is expected last in the list, after any plans the app already had.
        NetworkPlan plan = config.NetworkPlans.get(config.NetworkPlans.size() - 1);
        assertEquals("liniennetz", plan.key);
        assertEquals(server + "/plans/liniennetz.pdf", plan.downloadUrl);
        assertEquals("Network map", plan.i18n.get("en").label);
        assertEquals(DateTimeHelper.parseDate("20260301-0600"), plan.modificationStamp);
        assertTrue(config.ModeSharing.get("regiorad").isEnabled());

        ProfileManager.getInstance().setActiveEfaKey("RegioEfa");
        // After switching the active key, reload sets HttpRequest's static base URL and encoding
        // from the RegioEfa planner.
        AppConfig.reload();
        assertEquals(server + "/regio/", HttpRequest.BASE_URL);
        assertEquals(Xml.Encoding.UTF_8, HttpRequest.XML_ENCODING);
    }
}
